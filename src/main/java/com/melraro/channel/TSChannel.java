package com.melraro.channel;

import java.io.IOException;

/**
 * A command channel to the platform or to a device: MC for a client, MPU for a device.
 */
public interface TSChannel {
	void startLoop();

	void stopLoop() throws InterruptedException;

	int requestWithResponse(byte dsttype, String dstId, String[] msgReq) throws InterruptedException, IOException;

	int sendRequestNoResponse(byte dsttype, String dstId, String msgNoRsp) throws IOException;

	boolean isPlatform();

	String getEPID();

	int getPriority();
}
