/*
 * Declares a codec that turns an EpMessage into bytes and back, either from a stream or from a
 * typed, sized body.
 */
package com.evnovo.ep_api.wire;

import java.io.IOException;
import java.io.InputStream;

import com.evnovo.ep_api.EpMessage;

public interface Codec {
	Codec create();
	EpMessage decodeBody(int type, int size, byte[] body) throws IOException;
	EpMessage read(InputStream is) throws IOException;
	byte[] encode(EpMessage m) throws IOException;
}
