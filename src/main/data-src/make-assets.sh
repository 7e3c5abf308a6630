#!/usr/bin/env bash
# Rebuilds the binary assets and the offline dictionary from the text kept in the repo:
#   databases/<asset>.sql              -> src/main/assets/databases/<asset> (SQLiteAssetHelper files)
#   words.csv                          -> hangman rows of assets/databases/spanzuratoare_lexeme.sqlite
#                                         and the hints index assets/lucene/ (MakeHintsIndex.java)
#   stubs/server/data/dex.sql          -> stubs/server/data/dex.dict (the offline dictionary)
#   Debian font packages (table below) -> assets/fonts/
# Needs python3, a JDK and lucene-core 3.6.2 in the local Maven repository (the build downloads it).
# Usage: src/main/data-src/make-assets.sh
set -e
cd "$(dirname "$0")"
ASSETS=../assets
DATA=../../../stubs/server/data
LUCENE=${M2_REPO:-$HOME/.m2/repository}/org/apache/lucene/lucene-core/3.6.2/lucene-core-3.6.2.jar

python3 - "$ASSETS" "$DATA" <<'EOF'
import glob, os, re, sqlite3, sys
assets, data = sys.argv[1], sys.argv[2]

def build(target, sql, rows=()):
    if os.path.exists(target):
        os.remove(target)
    db = sqlite3.connect(target)
    db.executescript(sql)
    for table, values in rows:
        db.executemany("insert into %s (_id, lexem) values (?, ?)" % table, values)
    db.commit()
    db.execute("vacuum")
    db.close()

build(data + "/dex.dict", open(data + "/dex.sql", encoding="utf-8").read())
dex = sqlite3.connect(data + "/dex.dict")
# The random-word widget (widget.BO) draws ids below 866102, ten per query, as if every id were a
# definition: every 200th id holds a copy of a sample definition (in turn), so a batch of ten fit
# definitions takes a few hundred queries instead of tens of thousands.
sample = dex.execute("select definition, source_id from definition order by id").fetchall()
taken = {r[0] for r in dex.execute("select id from definition")}
ids = [i for i in range(200, 866102, 200) if i not in taken]
dex.executemany("insert into definition (id, definition, source_id) values (?, ?, ?)",
                [(i,) + sample[n % len(sample)] for n, i in enumerate(ids)])
dex.commit()
dex.execute("vacuum")

levels = {"easy": [], "medium": [], "hard": [], "expert": []}
for line in open("words.csv", encoding="utf-8"):
    if line.startswith("#") or not line.strip():
        continue
    word, level = line.strip().split("|")
    if not dex.execute("select 1 from lexem where inflection = ?", (word,)).fetchone():
        sys.exit("words.csv: %s is not in dex.sql" % word)
    if not re.fullmatch("[a-zăâîșț]{1,15}", word):
        sys.exit("words.csv: %s is not a hangman word" % word)
    levels[level].append(word)

for sql in sorted(glob.glob("databases/*.sql")):
    name = os.path.basename(sql)[:-len(".sql")]
    rows = [(t, list(enumerate(w))) for t, w in levels.items()] if name == "spanzuratoare_lexeme.sqlite" else ()
    build(assets + "/databases/" + name, open(sql, encoding="utf-8").read(), rows)
    print("built", name)
EOF

# Hints index: exactly the files hints.HintsHandler copies from assets/lucene/.
TMP=$(mktemp -d)
javac -cp "$LUCENE" -d "$TMP" MakeHintsIndex.java
mkdir "$TMP/index"
java -cp "$LUCENE:$TMP" MakeHintsIndex words.csv "$TMP/index"
FILES="segments.gen segments_1 _0.fdt _0.fdx _0.fnm _0.frq _0.nrm _0.prx _0.tii _0.tis"
[ "$(ls "$TMP/index" | sort | tr '\n' ' ')" = "$(echo $FILES | tr ' ' '\n' | sort | tr '\n' ' ')" ] \
    || { echo "unexpected index files: $(ls "$TMP/index")"; exit 1; }
rm -rf "$ASSETS/lucene" && mkdir -p "$ASSETS/lucene" && cp "$TMP"/index/* "$ASSETS/lucene/"
rm -rf "$TMP"
echo "built lucene/"

# Fonts: asset name, Debian package, file it copies (a font the machine has, under the name the code uses).
mkdir -p "$ASSETS/fonts"
while read -r name package file; do
    [ -f "$file" ] || { echo "missing $file: apt-get install $package"; exit 1; }
    cp "$file" "$ASSETS/fonts/$name"
done <<'EOF'
OpenSans-Regular.ttf fonts-open-sans /usr/share/fonts/truetype/open-sans/OpenSans-Regular.ttf
LinLibertine_R.ttf fonts-linuxlibertine /usr/share/fonts/opentype/linux-libertine/LinLibertine_R.otf
honey_script.ttf fonts-kaushanscript /usr/share/fonts/opentype/kaushanscript/KaushanScript-Regular.otf
Lato-Regular.ttf fonts-lato /usr/share/fonts/truetype/lato/Lato-Regular.ttf
Roboto-Regular.ttf fonts-roboto-unhinted /usr/share/fonts/truetype/roboto/unhinted/RobotoTTF/Roboto-Regular.ttf
Ubuntu-Regular.ttf fonts-cantarell /usr/share/fonts/opentype/cantarell/Cantarell-Regular.otf
Poppins-Regular.ttf fonts-league-spartan /usr/share/fonts/opentype/league-spartan/LeagueSpartan-Regular.otf
Catamaran-Regular.ttf fonts-oxygen /usr/share/fonts/truetype/oxygen/Oxygen-Sans.ttf
curse_casual.ttf fonts-comfortaa /usr/share/fonts/truetype/comfortaa/Comfortaa-Regular.ttf
EOF
echo "copied fonts/"
