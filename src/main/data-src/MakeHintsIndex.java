import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.TieredMergePolicy;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * Builds the autocomplete hints index that hints.HintsHandler reads: one document per word of
 * words.csv, field no_dia (the word without diacritics, analyzed as HintsHandler queries it,
 * stored) and field dia (the word as written, stored only). One commit of one segment without
 * compound files gives exactly the files HintsHandler copies.
 * Usage: java -cp lucene-core-3.6.2.jar:. MakeHintsIndex words.csv outputDir
 */
public class MakeHintsIndex {
    public static void main(String[] args) throws Exception {
        TieredMergePolicy mergePolicy = new TieredMergePolicy();
        mergePolicy.setUseCompoundFile(false);
        IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_36, new StandardAnalyzer(Version.LUCENE_36))
                .setOpenMode(IndexWriterConfig.OpenMode.CREATE)
                .setMergePolicy(mergePolicy);
        IndexWriter writer = new IndexWriter(FSDirectory.open(new File(args[1])), config);
        for (String line : Files.readAllLines(new File(args[0]).toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().length() == 0) {
                continue;
            }
            String dia = line.split("\\|")[0].trim();
            String noDia = Normalizer.normalize(dia, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
            Document document = new Document();
            document.add(new Field("no_dia", noDia, Field.Store.YES, Field.Index.ANALYZED));
            document.add(new Field("dia", dia, Field.Store.YES, Field.Index.NO));
            writer.addDocument(document);
        }
        writer.close();
    }
}
