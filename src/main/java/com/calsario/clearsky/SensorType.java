package com.calsario.clearsky;

// The choices of sensor characterization
enum SensorType
{
  /**
   * BaseActivity defaults to Pyranometer; Definitions treats every other value as quantum.
   */
  Pyranometer, 
  Quantum, 
  ExtendedQuantum
};
