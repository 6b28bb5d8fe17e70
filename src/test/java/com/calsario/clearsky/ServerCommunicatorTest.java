/*
 * Checks that timezoneMeridian turns a UTC offset in seconds into the standard meridian in degrees
 * west, taking an hour off first when the daylight flag is set, so UTC+1 gives 345.
 */
package com.calsario.clearsky;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ServerCommunicatorTest {
  @Test
  public void timezoneIsTheStandardMeridianInDegreesWest() {
    assertEquals(105, ServerCommunicator.timezoneMeridian(-7 * 3600, false));
    assertEquals(105, ServerCommunicator.timezoneMeridian(-6 * 3600, true));
    assertEquals(345, ServerCommunicator.timezoneMeridian(3600, false));
    assertEquals(345, ServerCommunicator.timezoneMeridian(2 * 3600, true));
    assertEquals(0, ServerCommunicator.timezoneMeridian(0, false));
  }
}
