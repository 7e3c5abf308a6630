/*
 * Copies a Lucene index bundled under the app's "lucene/" assets into private file storage once
 * per app version, then answers prefix, wildcard and fuzzy lookups against it. unpackHintsIfNeeded
 * runs the copy on a new thread, and a marker file holding the version code skips later copies.
 * getHints loads the on-disk index into memory on its first call and keeps that searcher in
 * fields, so later queries see that first snapshot. getCursor wraps the results in a HintCursor,
 * and shutdown closes the shared searcher.
 */
package com.raltarex.hints;

import android.content.Context;

import com.selnerix.ApplicationVersion;
import com.selnerix.Out;
import com.selnerix.UserAgentString;
import com.briravel.SendError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

public class HintsHandler {

	/**
	 * Asset names under "lucene/", also used unchanged as the target file names in private
	 * storage.
	 */
	public static String[] files_in = { "segments.gen", "segments_1", "_0.fdt", "_0.fdx", "_0.fnm", "_0.frq", "_0.nrm", "_0.prx", "_0.tii", "_0.tis" };
	
	// index files of a previous hints version, deleted before unpacking
	public static String []old_hints = {
		"segments.gen",
		"segments_2",
		"_0.cfs",
		"_0.cfx"
	};

	/**
	 * Stays -1 until getHints first loads the index, then holds its document count.
	 */
	public int numDocs = -1;
	private IndexSearcher iSearcher;
	private Directory dir;
	private final Context context;
	/**
	 * Name of the private file holding the version code of the last completed unpack.
	 */
	private final String mName = "hints_marker_success";
	private final StandardAnalyzer analyzer = new StandardAnalyzer(Version.LUCENE_36);
	
	public HintsHandler(Context ctx) {
		this.context = ctx;
	}
	
	private void append(InputStream source, FileOutputStream dest) throws IOException {
		int bytesRead;
		byte[] buffer = new byte[10 * 1024];

		// read returns -1 only at end of stream, so the loop copies every byte in chunks of up to
		// 10 KB.
		while( (bytesRead = source.read(buffer)) > -1) {
			dest.write(buffer, 0, bytesRead);
		}
	}

	private void unpackHintsIfNeededThread() {
		Exception e = null;
		try {
			FileInputStream markerInput = null;
			boolean upgrade = true;
			// the marker holds the version code of the last successful unpack
			try{
				// A missing marker on first run, or non-numeric content, throws and leaves upgrade
				// true. For example, marker "41" with version code 42 also leaves it true, so the
				// index is unpacked again.
				markerInput = context.openFileInput(mName);
				StringBuffer writeFileContent = new StringBuffer("");
				int n = 0;
				while ((n = markerInput.read()) != -1)
					writeFileContent.append((char) n);

				int writtenVersion = Integer.valueOf(writeFileContent.toString());
				int codeVersion = ApplicationVersion.getVersionCode(context);
				if(writtenVersion == codeVersion){
					upgrade = false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Out.ex(ex);
			}
			if(markerInput != null){
				markerInput.close();
			}

			if (!upgrade) return;
			
			Out.d("Starting unpacking hints.");	

			String[] hints = files_in;		

			// Unpack Hints
			for (int i = 0; i < old_hints.length; i++) {
				context.deleteFile(old_hints[i]);
			}

			// Each target must be deleted first because extract opens outputs in append mode.
			// Without this, a re-unpack would add the new bytes after the old file's bytes.
			for (int i = 0; i < hints.length; i++) {
				context.deleteFile(hints[i]);
			}

			for (int i = 0; i < files_in.length; i++) {
				extract("lucene/" + files_in[i], hints[i]);
			}

			// write mark of success
			Out.d("Writing hints marker.");	
			// The marker is written only after every file is copied. If a copy fails, the old or
			// absent marker stays, and the next call unpacks again.
			FileOutputStream markerOutput = context.openFileOutput(mName, Context.MODE_PRIVATE);
			markerOutput.write(Integer.toString(ApplicationVersion.getVersionCode(context)).getBytes());
			markerOutput.close();
			Out.d("Finished writing hints marker.");	
			
			Out.d("Finished unpacking hints successfully.");
		
		} catch (Exception es) {
			e = es;
		}

		// A failure is only logged, and nothing retries within this call.
		if(e != null){
			Out.d("Finished unpacking hints with exception: " + e.toString());
			e.printStackTrace();
		}
	}	
	
	private void extract(String from, String to) throws IOException {
		Out.d("Opening output " + to);
		// Append mode relies on the deletions done before extract is called.
		FileOutputStream fos = context.openFileOutput(to, Context.MODE_APPEND);
		Out.d("Opening input " + from);
		InputStream in = context.getAssets().open(from);
		Out.d("Copying from " + from + " to " + to);
		append(in, fos);
		Out.d("Closing input " + from);
		in.close();
		Out.d("Closing output " + to);
		fos.close();
	}

	/**
	 * Blank input returns null without querying. When getHints throws, this returns null. When
	 * getHints returns null, the cursor wraps a null array and reports zero rows.
	 */
	public HintCursor getCursor(String s) {
		s = s.trim();
		if(s.length() == 0)
			return null;

		String[] s0;
		try {
			s0 = getHints(s);
		} catch (Exception e) {
			e.printStackTrace();
			Out.ex(e);
			return null;
		}
		return new HintCursor(s0);
	}
	
	/**
	 * Builds its own in-memory copy of the index, separate from the cached searcher. It keeps the
	 * first occurrence of each trimmed "no_dia" value, in hit order, from at most 10010 documents,
	 * and returns null on an IOException.
	 */
	public List<String> getAllHints() {
        try {
            String s = context.getFilesDir().getAbsolutePath();
            RAMDirectory ramDir = new RAMDirectory(new NIOFSDirectory(new File(s)));
            IndexReader ir = IndexReader.open(ramDir);
            IndexSearcher iSearcher = new IndexSearcher(ir);
            
            ScoreDoc[] scoredocs = iSearcher.search(new MatchAllDocsQuery(), 10010).scoreDocs;

            List<String> r = new ArrayList<String>();
            int i = 0;
            for (int h = 0; h < scoredocs.length; h++) {
            	Document document = iSearcher.doc(scoredocs[h].doc);
            	String hint = document.get("no_dia").trim();
            	
            	if(!r.contains(hint)){
            		r.add(hint);
            	}
            	
            	if(i == 10000){
            		Out.d("" + h);
            		i = 0;
            	} else {
            		i++;
            	}
            }
            Out.d("Done hints");
            iSearcher.close();
            ir.close();
            ramDir.close();
            return r;
        } catch (IOException e) {
        	e.printStackTrace();
        }
        return null;
    }

	public String[] getHints(String q) throws IOException, ParseException {
		String s = q;
		Exception e = null;
		try {
			// Loads the index into RAM once. Later calls reuse iSearcher even if the files change
			// afterwards.
			if(dir == null) {
				String s0 = context.getFilesDir().getAbsolutePath();
				this.dir = new RAMDirectory(new NIOFSDirectory(new File(s0)));
				IndexReader ir = IndexReader.open(dir);
				iSearcher = new IndexSearcher(ir);				
				numDocs = iSearcher.getIndexReader().numDocs();
			}

			QueryParser queryParser = new QueryParser(Version.LUCENE_36, "no_dia", analyzer);			
			
			// Lucene rejects a leading "*" or "?" unless this option is enabled.
			if(s.startsWith("*") || s.startsWith("?")) {
				queryParser.setAllowLeadingWildcard(true);
			}
			
			// escape spaces and query syntax characters so the whole input is parsed as one term
			for(int i = 0; i< s.length(); i++){
				char c = s.charAt(i);
				// Each matching character gets a backslash, and i skips the character that moved
				// right. For example, "new york" becomes "new\ york". A "~" is escaped unless it
				// is the last character, so it can still mark a fuzzy query.
				if(" \\+-!():^[]\"{}|&/".indexOf(c) >= 0 || (c == '~' && i < s.length() - 1)){
					s = s.substring(0, i) + "\\" + s.substring(i);
					i += 1;
				}
			}
			
			// "*" and "?" are never escaped, so they act as wildcards. Without a wildcard or a
			// trailing "~", a "*" is appended: "new\ york" becomes "new\ york*", which matches
			// completions.
			if(!s.endsWith("~")){
				if(!(s.contains("?") || s.contains("*"))){
					// No wildcard or fuzzy marker given, assume * to enable words complementation
					s += "*";
				}
			}
			
			Query q0 = queryParser.parse(s);			
			
			int hitsPerPage = 60;
            // At most 60 hits are taken, ordered by score.
            ScoreDoc[] scoredocs = iSearcher.search(q0, hitsPerPage).scoreDocs;
            Out.d("Found " + scoredocs.length + " hits for q[" + s + "]");
            
            if(scoredocs.length == 1){
            	Document document = iSearcher.doc(scoredocs[0].doc);
            	String hint = document.get("no_dia").trim();
	            if(hint.toLowerCase().equals(q.trim().toLowerCase())){
            	}
            }
            
            String[] r = new String[scoredocs.length];
            for (int i = 0; i < scoredocs.length; i++) {
                int docId = scoredocs[i].doc;
                Document d = iSearcher.doc(docId);
                // Prefers the "dia" field and falls back to "no_dia".
                String hint = d.get("dia");
            	if(hint == null){
            		// fall back to the field without diacritics
            		hint = d.get("no_dia");
            	}
            	r[i] = hint.trim();
            }
            System.out.println(q0);
            r = cleanHints(r);
            return r;
        } catch (Exception e1) {
            e = e1;
        } 
		e.printStackTrace();
		
        String ua = UserAgentString.getUserAgent(context, "Android_DEX");
        SendError.send(context, "HinstaHandler.getHints[" + s + "]\n<br>\n " + SendError.getStackTrace(e), ua);
		
		return null;
	}

	/**
	 * Removes exact duplicates, keeping the first, then sorts ignoring case. For example,
	 * ["b","A","b"] becomes ["A","b"], while "Paris" and "paris" both stay.
	 */
	private String[] cleanHints(String[] h0) {
		List<String> nh = new ArrayList<String>();
		for(String h : h0){
			if(!nh.contains(h)){
				nh.add(h);
			}
		}
		Collections.sort(nh, String.CASE_INSENSITIVE_ORDER);
		return nh.toArray(new String[nh.size()]);
	}

	public void shutdown() {
		// Null until getHints has loaded the index.
		if(iSearcher != null){
			try {
				iSearcher.close();
	        } catch (IOException e) {
	        	Out.ex(e);
	        }
        }
	}
	
	/**
	 * Each call starts a new thread and returns at once, before the unpack finishes.
	 */
	public void unpackHintsIfNeeded() {
		(new Thread(new Runnable() {
			
			@Override
			public void run() {
				unpackHintsIfNeededThread();
			}
		})).start();
	}
}
