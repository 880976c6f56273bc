// Stand-in for the host's API: the host's JSON serializer, here only its decompression.
package com.valbevan.fusionreactor.osgi;

public interface IJsonSerializer {

	enum Type {
		Json, Smile
	}

	enum ECompression {
		GZIP, DEFLATE
	}

	byte[] decompress(byte[] data, ECompression compression) throws SerializationException;
}
