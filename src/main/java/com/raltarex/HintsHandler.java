/*
 * Supplies search hints from a Lucene index that ships as asset files. unpackHintsIfNeeded copies
 * the assets into the app's private files directory on a background thread. A marker file holding
 * the app version code decides whether that copy is needed. getHints loads that directory into
 * memory on first use and runs prefix or fuzzy queries against it. getCursor wraps the results in
 * a HintCursor, and shutdown closes the searcher.
 */
package com.raltarex;

import android.content.Context;

import com.selnerix.ApplicationVersion;
import com.selnerix.Out;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

public class HintsHandler {

	private final Context context;
	/**
	 * Document count of the loaded index; it stays -1 until the first getHints call opens the
	 * index.
	 */
	public int numDocs = -1;

	private final Class clazz;
	private final String markerName = "hints_marker_success";

	public HintsHandler(Context context, Class clazz) {
		this.context = context;
		this.clazz = clazz;
	}

	/**
	 * Copies the whole stream into fos in 10240-byte chunks; the caller opens and closes both
	 * streams.
	 */
	private void append(InputStream is, FileOutputStream fos) throws IOException {
		byte[] buf = new byte[10240];
		int len;
		while ((len = is.read(buf)) > -1) {
			fos.write(buf, 0, len);
		}
	}

	private void unpackHintsIfNeededThread() {

		FileInputStream fis = null;
		boolean hasExpectedVersion = false;

		try {
			int currentVersion;
			int foundVersion;
			// A missing marker, non-numeric content or a failed version lookup ends up in this
			// catch. hasExpectedVersion then stays false, so the files are unpacked again.
			try {

				fis = context.openFileInput(markerName);

				StringBuffer version = new StringBuffer("");

				int read = -1;
				while ((read = fis.read()) != -1) {
					version.append((char) read);
				}

				foundVersion = Integer.valueOf(version.toString());
				currentVersion = ApplicationVersion.getVersionCode(context, clazz);

				Out.d("Found hint version " + foundVersion + " expected " + currentVersion);

				// Example: the marker holds 12 and the current version code is 13, so the index is
				// extracted again.
				if (foundVersion == currentVersion) {
					hasExpectedVersion = true;
				}

			} catch (Exception e) {
				e.printStackTrace();
				Out.ex(e);

			}

		} catch (Exception e) {
			Out.d("Finished unpacking hints with exception: " + e.toString());
			e.printStackTrace();
			return;
		}
		try {
			if (fis != null) {
				fis.close();
			}

			if (hasExpectedVersion) {
				Out.d("Hints alreay unpacked.");
				return;
			}

			Out.d("Starting unpacking hints.");

			// Each asset name maps to the output name at the same index. Consecutive parts such as
			// fdt.001 to fdt.003 all map to _0.fdt and are joined in order.
			String[] assetFiles = { "segments.gen", "segments_1", "fdt.001", "fdt.002", "fdt.003", "fdx.001", "fdx.002", "0_0.fnm",
					"0_0.frq", "0_0.nrm", "0_0.prx", "0_0.tii", "tis.001", "tis.002" };

			String[] filesNames = { "segments.gen", "segments_1", "_0.fdt", "_0.fdt", "_0.fdt", "_0.fdx", "_0.fdx", "_0.fnm",
					"_0.frq", "_0.nrm", "_0.prx", "_0.tii", "_0.tis", "_0.tis" };

			/**
			 * Delete old version files.
			 */

			String[] oldFiles = { "_0.cfs", "_0.cfx", "segments.gen", "segments_2" };

			for (int i = 0; i < oldFiles.length; i++) {
				String fileToDelete = oldFiles[i];
				context.deleteFile(fileToDelete);
			}

			// Targets must be deleted first because extract opens outputs in append mode. Without
			// this, a rerun would add a second copy of each part to the end of the old file.
			for (int i = 0; i < filesNames.length; i++) {
				String internalFileName = filesNames[i];
				context.deleteFile(internalFileName);
			}

			for (int i = 0; i < assetFiles.length; i++) {
				String inputFileName = assetFiles[i];
				String outFileName = filesNames[i];

				extract(inputFileName, outFileName);

			}

			Out.d("Writing hints marker.");

			// The marker is written only after every part is extracted, so an unpack that fails
			// partway leaves no matching marker and runs again next time.
			FileOutputStream fos = context.openFileOutput(markerName, Context.MODE_PRIVATE);
			try {
				fos.write(Integer.toString(ApplicationVersion.getVersionCode(context, clazz)).getBytes());
			} finally {
				fos.close();
			}
			Out.d("Finished writing hints marker.");

			Out.d("Finished unpacking hints successfuly.");

		} catch (Exception e) {
			Out.d("Finished unpacking hints with exception: " + e.toString());
			e.printStackTrace();

		}
	}

	/**
	 * Appends one asset to an internal file, opening the output before the input. Both streams are
	 * closed in finally blocks even if copying fails.
	 */
	private void extract(String inputFileName, String outFileName) throws FileNotFoundException, IOException {
		Out.d("Opening output " + outFileName);

		// split asset parts are appended into the same output file
		FileOutputStream fos = context.openFileOutput(outFileName, Context.MODE_APPEND);
		try {
			Out.d("Opening input " + inputFileName);
			InputStream is = context.getAssets().open(inputFileName);
			try {
				Out.d("Copying from " + inputFileName + " to " + outFileName);
				append(is, fos);
				Out.d("Closing input " + inputFileName);
			} finally {
				is.close();
			}
			Out.d("Closing output " + outFileName);
		} finally {
			fos.close();
		}

	}

	/**
	 * Returns null for a blank query or when the search throws; otherwise it returns a cursor over
	 * the hints, which may have zero rows.
	 */
	public HintCursor getCursor(String query) {
		String trimmed = query.trim();
		if (trimmed.length() == 0) {
			return null;
		}

		String[] hints;
		try {
			hints = getHints(trimmed);
		} catch (Exception e) {
			e.printStackTrace();
			Out.ex(e);
			return null;
		}

		HintCursor ac = new HintCursor(hints);
		return ac;

	}

	public String[] getHints(String querystr) throws IOException, ParseException {
		// The first call copies the files directory into a RAMDirectory, so later searches read
		// from memory. The same searcher is reused for every later query.
		if (index == null) {
			String absolutePath = context.getFilesDir().getAbsolutePath();

			index = new RAMDirectory(new NIOFSDirectory(new File(absolutePath)));

			IndexReader ir = IndexReader.open(index);
			searcher = new IndexSearcher(ir);

			numDocs = searcher.getIndexReader().numDocs();

		}
		String originalQuery = querystr;
		// escape the spaces in the query string

		for (int i = 0; i < querystr.length(); i++) {
			if (querystr.charAt(i) == ' ') {
				// Example: "big cat" becomes "big\ cat", so the parser keeps both words in one
				// term instead of splitting at the space. The i++ steps past the inserted pair so
				// that space is not escaped again.
				querystr = querystr.substring(0, i) + "\\ " + querystr.substring(i + 1);
				i++;
			}
		}

		// do the wild card search

		if (!(querystr.endsWith("~"))) {
			// A query ending in ~ is left as Lucene fuzzy syntax; anything else becomes a prefix
			// search, so "hous" turns into "hous*".
			querystr = querystr + "*";
		}

		QueryParser parser = new QueryParser(Version.LUCENE_36, "no_dia", analyzer);

		Query q = parser.parse(querystr);

		// At most 110 hits come back, ranked by score.
		int hitsPerPage = 110;
		TopDocs docs = searcher.search(q, hitsPerPage);

		ScoreDoc[] hits = docs.scoreDocs;

		Out.d("Found " + hits.length + " hits for q[" + querystr + "]");
		String[] hints;
		// a single hit equal to the query itself is not returned as a hint

		if (hits.length == 1) {
			Document d = searcher.doc(hits[0].doc);
			String no_dia = d.get("no_dia");
			// Comparison uses trimmed, lower-cased text, so the query "Word " with a single stored
			// no_dia of "word" yields an empty array.
			if (no_dia.trim().toLowerCase().equals(originalQuery.trim().toLowerCase())) {
				Out.d("Not returning hint because of duplication.");
				hints = new String[] {};
				return hints;
			}
		}

		hints = new String[hits.length];

		for (int i = 0; i < hits.length; i++) {
			int docId = hits[i].doc;
			Document d = searcher.doc(docId);
			// Prefers the dia field for display and falls back to no_dia when a document lacks it.
			String s = d.get("dia");
			if (s == null) {
				s = d.get("no_dia");
			}
			hints[i] = s;
		}

		System.out.println(q);

		return hints;
	}

	private Directory index;
	private IndexSearcher searcher;
	private final StandardAnalyzer analyzer = new StandardAnalyzer(Version.LUCENE_36);

	/**
	 * Closes only the searcher, and does nothing if getHints was never called.
	 */
	public void shutdown() {
		if (searcher != null) {
			try {
				searcher.close();
			} catch (IOException e) {
				Out.ex(e);
			}
		}
	}

	/**
	 * Returns at once while extraction runs on a new thread; callers are not told when it
	 * finishes.
	 */
	public void unpackHintsIfNeeded() {
		new Thread(new Runnable() {

			public void run() {
				unpackHintsIfNeededThread();
			}
		}).start();
	}

}
