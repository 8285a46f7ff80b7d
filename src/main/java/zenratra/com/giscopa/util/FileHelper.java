/*
 * Persists the game state by Java serialization into one private file in the app's files dir and
 * reads it back, and reads and writes whole text files as UTF-8 at absolute paths. Every stream is
 * closed in a finally, so a failed read or write still releases the file. Failures reach the
 * caller as IOException or ClassNotFoundException.
 */
package zenratra.com.giscopa.util;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

import zenratra.com.giscopa.type.DatiApplicazione;

public class FileHelper {

	private static final String FILE_DATI = "dati.dat";

	/**
	 * Writes the game state to dati.dat in the app's files dir.
	 */
	public static void salvaDati(Context context, DatiApplicazione dati) throws IOException {
		// MODE_PRIVATE truncates the file first, so a write that throws midway can leave a partial
		// file that getDati then fails to read.
		ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(FILE_DATI, Context.MODE_PRIVATE));
		try {
			out.writeObject(dati);
		} finally {
			out.close();
		}
	}

	/**
	 * The saved game state, or null while none has been written.
	 */
	public static Object getDati(Context context) throws IOException, ClassNotFoundException {
		// getFileStreamPath names the same file openFileOutput writes, which lets the existence
		// check run before opening.
		File file = context.getFileStreamPath(FILE_DATI);
		if(!file.exists()){
			return null;
		}
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try {
			// The caller must cast the result; bytes that are not a serialized object make
			// readObject throw instead of returning.
			return in.readObject();
		} finally {
			in.close();
		}
	}

	/**
	 * The body of a text file; FileNotFoundException when it is missing.
	 */
	public static String leggiBodyFile(String path) throws IOException {
		File file = new File(path);
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			// The whole file is read into one array sized from its length, and readFully throws
			// EOFException if it ends sooner.
			byte[] body = new byte[(int) file.length()];
			in.readFully(body);
			return new String(body, StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	public static void salvaBodyFile(Context context, String path, String text) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
	}
}
