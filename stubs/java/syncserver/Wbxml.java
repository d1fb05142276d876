/*
 * Stand-in for the sync server the client talks to: reading and writing the WBXML-style bytes of
 * its protocol (documents, inline strings, multibyte ints, row fields) as the client's own
 * readers and writers handle them.
 */
package syncserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Wbxml {

	private Wbxml() {
	}

	/** Strings travel as UTF-16BE for MibEnum 1013, as windows-1252 for any other code. */
	static Charset charset(int mib) {
		return mib == 1013 ? StandardCharsets.UTF_16BE : Charset.forName("windows-1252");
	}

	/** A byte sink with the protocol's primitives. */
	static final class Out extends ByteArrayOutputStream {
		final int mib;

		Out(int mib) {
			this.mib = mib;
		}

		Out b(int... bytes) {
			for (int x : bytes)
				write(x);
			return this;
		}

		Out bytes(byte[] data) {
			write(data, 0, data.length);
			return this;
		}

		/** Inline string: 03, the bytes, 00 (00 00 for UTF-16). */
		Out str(String s) {
			b(0x03).bytes(s.getBytes(charset(mib))).b(0x00);
			if (mib == 1013)
				b(0x00);
			return this;
		}

		/** Big-endian base-128. */
		Out mbInt(int v) {
			int n = 0;
			byte[] tmp = new byte[5];
			do {
				tmp[n] = (byte) ((v & 0x7F) | (n == 0 ? 0 : 0x80));
				n++;
				v >>>= 7;
			} while (v != 0);
			while (n > 0)
				write(tmp[--n]);
			return this;
		}

		/** Row field: length and bytes, or the single byte 80 for SQL NULL. */
		Out field(byte[] v) {
			return v == null ? b(0x80) : mbInt(v.length).bytes(v);
		}

		/** OPAQUE: C3, length, bytes. */
		Out opaque(byte[] data) {
			return b(0xC3).mbInt(data.length).bytes(data);
		}
	}

	static int mbIntSize(int v) {
		int n = 1;
		while ((v >>>= 7) != 0)
			n++;
		return n;
	}

	/** A reader over one message. */
	static final class In {
		private final byte[] buf;
		private final int mib;
		private int pos;

		In(byte[] buf, int mib) {
			this.buf = buf;
			this.mib = mib;
		}

		boolean more() {
			return pos < buf.length;
		}

		int peek() throws IOException {
			if (pos >= buf.length)
				throw new IOException("message ends early");
			return buf[pos] & 0xFF;
		}

		int u8() throws IOException {
			int v = peek();
			pos++;
			return v;
		}

		byte[] bytes(int n) throws IOException {
			if (n < 0 || n > buf.length - pos)
				throw new IOException("length " + n + " past the end of the message");
			byte[] r = new byte[n];
			System.arraycopy(buf, pos, r, 0, n);
			pos += n;
			return r;
		}

		/** Multibyte int; as in the client, a first byte 80 alone stands for 128. */
		int mbInt() throws IOException {
			int b = u8();
			if (b == 0x80)
				return 0x80;
			int v = 0;
			for (int i = 0; ; i++) {
				if (i == 5)
					throw new IOException("multibyte int too long");
				v = (v << 7) | (b & 0x7F);
				if ((b & 0x80) == 0)
					return v;
				b = u8();
			}
		}

		/** Inline string after its 03: up to 00 (00 00 for UTF-16). */
		String str() throws IOException {
			int start = pos;
			int step = mib == 1013 ? 2 : 1;
			while (true) {
				if (pos + step > buf.length)
					throw new IOException("unterminated string");
				if (buf[pos] == 0 && (step == 1 || buf[pos + 1] == 0))
					break;
				pos += step;
			}
			String s = new String(buf, start, pos - start, charset(mib));
			pos += step;
			return s;
		}

		/** Document header: version, public id, charset, string table (skipped). */
		void header() throws IOException {
			u8();
			u8();
			mbInt();
			bytes(mbInt());
		}

		/**
		 * Fields of rows until the payload is used up, n fields per row; with nullable a lone 80
		 * is SQL NULL (row data), without it 128 (uploaded keys carry no NULL marker).
		 */
		List<byte[][]> rows(int n, boolean nullable) throws IOException {
			List<byte[][]> rows = new ArrayList<>();
			while (more()) {
				byte[][] row = new byte[n][];
				for (int i = 0; i < n; i++) {
					if (nullable && peek() == 0x80) {
						pos++;
						continue;
					}
					row[i] = bytes(mbInt());
				}
				rows.add(row);
			}
			return rows;
		}
	}

	/**
	 * The pages of one MO=2 reply: complete documents of at most max bytes where the content
	 * allows, all but the last with a_last_message false (A9). Rows and file bytes are never
	 * split across blocks; a config is split only between property maps.
	 */
	static final class Reply {
		private final int mib, max, container, overhead;
		private final List<byte[]> bodies = new ArrayList<>();
		private Out cur;

		/** container: 60 REFRESH_RESULT or 66 SYNCHRONIZE. */
		Reply(int mib, int max, int container) {
			this.mib = mib;
			this.max = max;
			this.container = container;
			cur = new Out(mib);
			overhead = frame(true, new byte[0]).length;
		}

		/** Adds bytes that stay in one message. */
		void unit(byte[] u) {
			if (cur.size() > 0 && overhead + cur.size() + u.length > max)
				next();
			cur.bytes(u);
		}

		/** Adds RELATION_DATA_BLOCKs of the rows, as many rows per block as the size allows. */
		void rows(String table, String verb, boolean conflict, List<byte[][]> rows) {
			Out head = new Out(mib).b(0xEA, 0x15).str(table).b(0x27).str(verb);
			if (conflict)
				head.b(0x0E).str("conflict");
			head.b(0x01);
			Out payload = new Out(mib);
			for (byte[][] row : rows) {
				Out f = new Out(mib);
				for (byte[] v : row)
					f.field(v);
				int n = payload.size() + f.size();
				int block = head.size() + 1 + mbIntSize(n) + n + 1;
				if (overhead + cur.size() + block > max && (payload.size() > 0 || cur.size() > 0)) {
					block(head, payload);
					next();
				}
				payload.bytes(f.toByteArray());
			}
			block(head, payload);
		}

		private void block(Out head, Out payload) {
			if (payload.size() > 0) {
				cur.bytes(head.toByteArray()).opaque(payload.toByteArray()).b(0x01);
				payload.reset();
			}
		}

		/** Adds a file as DATA_COL blocks under its source name, one part per message. */
		void file(String name, byte[] data) {
			byte[] head = new Out(mib).b(0xCF, 0x1D).str(name).b(0x01).toByteArray();
			int part = Math.max(1, max - overhead - head.length - 7);
			int off = 0;
			do {
				int n = Math.min(part, data.length - off);
				unit(new Out(mib).bytes(head).opaque(Arrays.copyOfRange(data, off, off + n)).b(0x01).toByteArray());
				off += n;
			} while (off < data.length);
		}

		private void next() {
			if (cur.size() > 0) {
				bodies.add(cur.toByteArray());
				cur = new Out(mib);
			}
		}

		List<byte[]> pages() {
			next();
			if (bodies.isEmpty())
				bodies.add(new byte[0]);
			List<byte[]> pages = new ArrayList<>();
			for (int i = 0; i < bodies.size(); i++)
				pages.add(frame(i == bodies.size() - 1, bodies.get(i)));
			return pages;
		}

		private byte[] frame(boolean last, byte[] body) {
			return new Out(mib).b(0x02, 0x01).mbInt(mib).b(0x00, 0xDB, 0x1F).str("1.0")
					.b(0x25, last ? 0xA8 : 0xA9, 0x01, container).bytes(body).b(0x01, 0x01).toByteArray();
		}
	}
}
