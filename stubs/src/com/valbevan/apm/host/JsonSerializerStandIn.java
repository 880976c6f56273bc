// Stand-in for the host: the JSON serializer's decompression, done with java.util.zip.
package com.valbevan.apm.host;

import com.valbevan.fusionreactor.osgi.IJsonSerializer;
import com.valbevan.fusionreactor.osgi.SerializationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class JsonSerializerStandIn implements IJsonSerializer {

	@Override
	public byte[] decompress(byte[] data, ECompression compression) throws SerializationException {
		try (InputStream in = compression == ECompression.GZIP ? new GZIPInputStream(new ByteArrayInputStream(data))
				: new InflaterInputStream(new ByteArrayInputStream(data))) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			for (int read; (read = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new SerializationException("Cannot decompress " + compression + " data", e);
		}
	}
}
