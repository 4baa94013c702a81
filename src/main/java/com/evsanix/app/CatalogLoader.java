/*
 * Fetches catalog entries from a playlist address, either collected into a list by load and
 * loadPlaylist or pushed one at a time to an EntryConsumer by readServer and readPlaylist. When
 * AccessValidator yields an API address, the account response is validated before the playlist is
 * read. Both streaming paths share prepared, which either parses straight to the consumer or,
 * given a spill directory, parses into a temporary file, reports the total through CountReady and
 * then replays the stored entries.
 */
package com.evsanix.app;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Loads and streams catalogs from M3U playlists and Xtream servers. */
public final class CatalogLoader {
	private CatalogLoader() {
	}

	public static List<PlaylistParser.Entry> load(String source) throws IOException {
		String api = AccessValidator.apiAddress(source);
		if (api != null) {
			NetworkClient.Response response;
			try {
				response = NetworkClient.get(api, 1024 * 1024);
			} catch (NetworkClient.Failure failure) {
				// Only failure codes 403, 404, 405 and 500 through 504 are tolerated; the account
				// check is then skipped and the playlist is still loaded. Any other code, such as
				// 401, is rethrown with the account-validation prefix and keeps its code.
				if ((failure.code < 500 || failure.code > 504) && failure.code != 404
						&& failure.code != 405 && failure.code != 403) {
					throw new NetworkClient.Failure(
							"Validação da conta: " + failure.getMessage(), failure.code);
				}
				response = null;
			}
			// Validation runs only when the trimmed body starts like a JSON object; a null
			// response or other text goes straight to the playlist load.
			if (response != null && response.text.trim().startsWith("{")) {
				AccessValidator.validateAccount(response.text,
						System.currentTimeMillis() / 1000);
			}
		}
		return loadPlaylist(source);
	}

	public static List<PlaylistParser.Entry> loadPlaylist(String source) throws IOException {
		try {
			// Parses the whole playlist into memory with a 512 MiB read limit, passing the type
			// from the read callback to the parser.
			return NetworkClient.read(source, 512L * 1024L * 1024L, (input, type, keys) ->
					PlaylistParser.parse(
							new InputStreamReader(input, StandardCharsets.UTF_8), type));
		} catch (NetworkClient.Failure failure) {
			throw new NetworkClient.Failure("Playlist M3U: " + failure.getMessage(),
					failure.code);
		} catch (IllegalArgumentException failure) {
			throw new NetworkClient.Failure("Playlist M3U: " + failure.getMessage());
		}
	}

	/** Validates the Xtream account, then streams each catalog entry to the consumer,
	   using the fast catalog when available and the raw playlist otherwise. */
	public static long readServer(
			String source,
			PlaylistParser.EntryConsumer consumer,
			NetworkClient.RequestControl control) throws IOException {
		return readServer(source, consumer, control, null, count -> {
		});
	}

	public static long readServer(String source,
			PlaylistParser.EntryConsumer consumer,
			NetworkClient.RequestControl control,
			File spillDirectory,
			CountReady ready) throws IOException {
		String api = AccessValidator.apiAddress(source);
		if (api == null) {
			throw new NetworkClient.Failure("O servidor não forneceu um endereço Xtream válido.");
		}
		// The account endpoint body is read fully into memory under a 1 MiB limit and validated
		// before the catalog itself is requested.
		NetworkClient.readNative(api, 1024 * 1024, control, (input, type, keys) -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = input.read(buffer)) != -1) { body.write(buffer, 0, read); }
			AccessValidator.validateAccount(new String(body.toByteArray(), StandardCharsets.UTF_8),
					System.currentTimeMillis() / 1000);
			return true;
		});
		// FastCatalog is tried first; when it throws Unavailable, control.check runs and the raw
		// playlist at source is streamed through prepared instead. Unlike readPlaylist, failures
		// here get no playlist prefix.
		try {
			return FastCatalog.read(source, consumer, control);
		} catch (FastCatalog.Unavailable ignored) {
			control.check();
			return NetworkClient.readNative(source, 512L * 1024L * 1024L,
					control, (input, type, keys) ->
					prepared(input, type, consumer, control, spillDirectory, ready));
		}
	}

	public static long readPlaylist(String source,
			PlaylistParser.EntryConsumer consumer) throws IOException {
		try (NetworkClient.RequestControl control = new NetworkClient.RequestControl(300000)) {
			return readPlaylist(source, consumer, control);
		}
	}

	public static long readPlaylist(String source,
			PlaylistParser.EntryConsumer consumer,
			NetworkClient.RequestControl control) throws IOException {
		return readPlaylist(source, consumer, control, null, count -> {
		});
	}

	public static long readPlaylist(String source,
			PlaylistParser.EntryConsumer consumer,
			NetworkClient.RequestControl control,
			File spillDirectory,
			CountReady ready) throws IOException {
		try {
			return NetworkClient.read(source, 512L * 1024L * 1024L, control,
					(input, type, keys) ->
					prepared(input, type, consumer, control, spillDirectory, ready));
		} catch (NetworkClient.Failure failure) {
			throw new NetworkClient.Failure("Playlist M3U: " + failure.getMessage(),
					failure.code);
		} catch (IllegalArgumentException failure) {
			throw new NetworkClient.Failure("Playlist M3U: " + failure.getMessage());
		}
	}

	private static long prepared(InputStream input, String type,
			PlaylistParser.EntryConsumer consumer, NetworkClient.RequestControl control,
			File spillDirectory, CountReady ready) throws IOException {
		// Without a spill directory entries go straight to the consumer and ready is never called.
		if (spillDirectory == null) {
			return PlaylistParser.parseEach(new InputStreamReader(input, StandardCharsets.UTF_8),
					type, entry -> {
				control.progress();
				consumer.accept(entry);
			});
		}
		// In two-pass mode every entry is first written to this temporary file, so ready.update
		// receives the total before the consumer sees the first entry.
		File spillFile = File.createTempFile("catalog-count-", ".tmp", spillDirectory);
		// The temporary file is deleted in the finally block whether parsing, replay or the
		// consumer fails; the result of delete is ignored.
		try {
			long[] valid = new long[1];
			long count;
			try (DataOutputStream output = new DataOutputStream(
					new BufferedOutputStream(new FileOutputStream(spillFile), 64 * 1024))) {
				count = PlaylistParser.parseEach(
						new InputStreamReader(input, StandardCharsets.UTF_8), type, entry -> {
					control.progress();
					// Each entry is stored as four records in the order name, group, url, logo,
					// each an int byte length followed by the UTF-8 bytes; the replay loop reads
					// them back in that order.
					for (final String value : new String[]{
							entry.name, entry.group, entry.url, entry.logo}) {
						byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
						output.writeInt(bytes.length);
						output.write(bytes);
					}
					// Reports every 1000 entries: with 2500 entries, counting gets 1000 and 2000,
					// then update gets the count returned by the parser, here 2500.
					if (++valid[0] % 1000L == 0L) { ready.counting(valid[0]); }
				});
			}
			control.check();
			ready.update(count);
			try (DataInputStream stored = new DataInputStream(new BufferedInputStream(
					new FileInputStream(spillFile), 64 * 1024))) {
				for (long index = 0; index < count; index++) {
					control.check();
					String[] values = new String[4];
					for (int field = 0; field < values.length; field++) {
						int length = stored.readInt();
						// A length below 0 or above 1 MiB ends the replay with an IOException
						// before any array is allocated.
						if (length < 0 || length > 1024 * 1024) {
							throw new IOException("Registro inválido");
						}
						byte[] bytes = new byte[length];
						stored.readFully(bytes);
						values[field] = new String(bytes, StandardCharsets.UTF_8);
					}
					consumer.accept(new PlaylistParser.Entry(
							values[0], values[1], values[2], values[3]));
					control.progress();
				}
			}
			return count;
		} finally {
			//noinspection ResultOfMethodCallIgnored
			spillFile.delete();
		}
	}

	/**
	 * Receives counts from the spill path of prepared; only update is abstract, so a lambda
	 * supplies it and counting defaults to doing nothing.
	 */
	@FunctionalInterface
	public interface CountReady {
		default void counting(long valid) throws IOException { }
		void update(long count) throws IOException;
	}
}
