package com.calsario.clearsky;

// Receives the result of a ServerCommunicator lookup on the main thread.
public interface ServerCommunicatorCallback {
	void onInfoObtained(ServerCommunicator.Info info);
}
