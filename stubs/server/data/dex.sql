-- Source of the offline dictionary dex.dict (a small sample, the same words as the app's hints
-- index and hangman levels: src/main/data-src/words.csv). Read by raltarex.SQL: lexem(id, inflection),
-- one row per form, the headword with diacritics first, then the other forms, each form also without
-- diacritics (the main search looks forms up without them, the hangman with them);
-- lexem_definition(lexem_id, definition_id); definition(id, definition in the DEX markup, source_id);
-- source(id, shortname), shortnames as in assets/dictionary_sources.csv. Definition ids are spread
-- below 866102, the range the random-word widget draws from.
-- Build: src/main/data-src/make-assets.sh (sqlite3 of this file into dex.dict; it then fills every
-- 200th free id below 866102 with a copy of one of these definitions, for the widget's random ids).
CREATE TABLE source (id INTEGER PRIMARY KEY, shortname TEXT);
CREATE TABLE lexem (id INTEGER, inflection TEXT);
CREATE TABLE lexem_definition (lexem_id INTEGER, definition_id INTEGER);
CREATE TABLE definition (id INTEGER PRIMARY KEY, definition TEXT, source_id INTEGER);
CREATE INDEX lexem_inflection ON lexem (inflection);
CREATE INDEX lexem_definition_lexem_id ON lexem_definition (lexem_id);
INSERT INTO source (id, shortname) VALUES (1, 'DEX ''09'), (2, 'DOOM 2');
INSERT INTO lexem (id, inflection) VALUES (1, 'casă'), (1, 'casa'), (1, 'case'), (1, 'casei'), (1, 'casele'), (1, 'caselor');
INSERT INTO lexem (id, inflection) VALUES (2, 'apă'), (2, 'apa'), (2, 'ape'), (2, 'apei'), (2, 'apele'), (2, 'apelor');
INSERT INTO lexem (id, inflection) VALUES (3, 'masă'), (3, 'masa'), (3, 'mese'), (3, 'mesei'), (3, 'mesele'), (3, 'meselor');
INSERT INTO lexem (id, inflection) VALUES (4, 'soare'), (4, 'soarele'), (4, 'sori'), (4, 'sorii'), (4, 'soarelui');
INSERT INTO lexem (id, inflection) VALUES (5, 'lună'), (5, 'luna'), (5, 'luni'), (5, 'lunii'), (5, 'lunile');
INSERT INTO lexem (id, inflection) VALUES (6, 'stea'), (6, 'steaua'), (6, 'stele'), (6, 'stelei'), (6, 'stelele');
INSERT INTO lexem (id, inflection) VALUES (7, 'ochi'), (7, 'ochiul'), (7, 'ochii'), (7, 'ochiului');
INSERT INTO lexem (id, inflection) VALUES (8, 'om'), (8, 'omul'), (8, 'oameni'), (8, 'oamenii'), (8, 'omului');
INSERT INTO lexem (id, inflection) VALUES (9, 'zi'), (9, 'ziua'), (9, 'zile'), (9, 'zilei'), (9, 'zilele');
INSERT INTO lexem (id, inflection) VALUES (10, 'vânt'), (10, 'vant'), (10, 'vântul'), (10, 'vantul'), (10, 'vânturi'), (10, 'vanturi'), (10, 'vânturile'), (10, 'vanturile'), (10, 'vântului'), (10, 'vantului');
INSERT INTO lexem (id, inflection) VALUES (11, 'pâine'), (11, 'paine'), (11, 'pâinea'), (11, 'painea'), (11, 'pâini'), (11, 'paini'), (11, 'pâinii'), (11, 'painii'), (11, 'pâinile'), (11, 'painile');
INSERT INTO lexem (id, inflection) VALUES (12, 'lapte'), (12, 'laptele'), (12, 'laptelui');
INSERT INTO lexem (id, inflection) VALUES (13, 'carte'), (13, 'cartea'), (13, 'cărți'), (13, 'carti'), (13, 'cărții'), (13, 'cartii'), (13, 'cărțile'), (13, 'cartile');
INSERT INTO lexem (id, inflection) VALUES (14, 'floare'), (14, 'floarea'), (14, 'flori'), (14, 'florii'), (14, 'florile');
INSERT INTO lexem (id, inflection) VALUES (15, 'munte'), (15, 'muntele'), (15, 'munți'), (15, 'munti'), (15, 'munții'), (15, 'muntii'), (15, 'muntelui');
INSERT INTO lexem (id, inflection) VALUES (16, 'câine'), (16, 'caine'), (16, 'câinele'), (16, 'cainele'), (16, 'câini'), (16, 'caini'), (16, 'câinii'), (16, 'cainii'), (16, 'câinelui'), (16, 'cainelui');
INSERT INTO lexem (id, inflection) VALUES (17, 'pisică'), (17, 'pisica'), (17, 'pisici'), (17, 'pisicii'), (17, 'pisicile');
INSERT INTO lexem (id, inflection) VALUES (18, 'mână'), (18, 'mana'), (18, 'mâna'), (18, 'mâini'), (18, 'maini'), (18, 'mâinii'), (18, 'mainii'), (18, 'mâinile'), (18, 'mainile');
INSERT INTO lexem (id, inflection) VALUES (19, 'frunză'), (19, 'frunza'), (19, 'frunze'), (19, 'frunzei'), (19, 'frunzele');
INSERT INTO lexem (id, inflection) VALUES (20, 'drum'), (20, 'drumul'), (20, 'drumuri'), (20, 'drumurile'), (20, 'drumului');
INSERT INTO lexem (id, inflection) VALUES (21, 'fereastră'), (21, 'fereastra'), (21, 'ferestre'), (21, 'ferestrei'), (21, 'ferestrele');
INSERT INTO lexem (id, inflection) VALUES (22, 'prieten'), (22, 'prietenul'), (22, 'prieteni'), (22, 'prietenii'), (22, 'prietenului');
INSERT INTO lexem (id, inflection) VALUES (23, 'grădină'), (23, 'gradina'), (23, 'grădina'), (23, 'grădini'), (23, 'gradini'), (23, 'grădinii'), (23, 'gradinii'), (23, 'grădinile'), (23, 'gradinile');
INSERT INTO lexem (id, inflection) VALUES (24, 'pădure'), (24, 'padure'), (24, 'pădurea'), (24, 'padurea'), (24, 'păduri'), (24, 'paduri'), (24, 'pădurii'), (24, 'padurii'), (24, 'pădurile'), (24, 'padurile');
INSERT INTO lexem (id, inflection) VALUES (25, 'zăpadă'), (25, 'zapada'), (25, 'zăpada'), (25, 'zăpezi'), (25, 'zapezi'), (25, 'zăpezii'), (25, 'zapezii'), (25, 'zăpezile'), (25, 'zapezile');
INSERT INTO lexem (id, inflection) VALUES (26, 'școală'), (26, 'scoala'), (26, 'școala'), (26, 'școli'), (26, 'scoli'), (26, 'școlii'), (26, 'scolii'), (26, 'școlile'), (26, 'scolile');
INSERT INTO lexem (id, inflection) VALUES (27, 'cântec'), (27, 'cantec'), (27, 'cântecul'), (27, 'cantecul'), (27, 'cântece'), (27, 'cantece'), (27, 'cântecele'), (27, 'cantecele'), (27, 'cântecului'), (27, 'cantecului');
INSERT INTO lexem (id, inflection) VALUES (28, 'noapte'), (28, 'noaptea'), (28, 'nopți'), (28, 'nopti'), (28, 'nopții'), (28, 'noptii'), (28, 'nopțile'), (28, 'noptile');
INSERT INTO lexem (id, inflection) VALUES (29, 'iarnă'), (29, 'iarna'), (29, 'ierni'), (29, 'iernii'), (29, 'iernile');
INSERT INTO lexem (id, inflection) VALUES (30, 'toamnă'), (30, 'toamna'), (30, 'toamne'), (30, 'toamnei'), (30, 'toamnele');
INSERT INTO lexem (id, inflection) VALUES (31, 'înțelepciune'), (31, 'intelepciune'), (31, 'înțelepciunea'), (31, 'intelepciunea'), (31, 'înțelepciunii'), (31, 'intelepciunii');
INSERT INTO lexem (id, inflection) VALUES (32, 'dragoste'), (32, 'dragostea'), (32, 'dragostei');
INSERT INTO lexem (id, inflection) VALUES (33, 'bucurie'), (33, 'bucuria'), (33, 'bucurii'), (33, 'bucuriile');
INSERT INTO lexem (id, inflection) VALUES (34, 'frumusețe'), (34, 'frumusete'), (34, 'frumusețea'), (34, 'frumusetea'), (34, 'frumuseți'), (34, 'frumuseti'), (34, 'frumuseții'), (34, 'frumusetii');
INSERT INTO lexem (id, inflection) VALUES (35, 'libertate'), (35, 'libertatea'), (35, 'libertăți'), (35, 'libertati'), (35, 'libertății'), (35, 'libertatii');
INSERT INTO lexem (id, inflection) VALUES (36, 'cuvânt'), (36, 'cuvant'), (36, 'cuvântul'), (36, 'cuvantul'), (36, 'cuvinte'), (36, 'cuvintele'), (36, 'cuvântului'), (36, 'cuvantului');
INSERT INTO lexem (id, inflection) VALUES (37, 'dicționar'), (37, 'dictionar'), (37, 'dicționarul'), (37, 'dictionarul'), (37, 'dicționare'), (37, 'dictionare'), (37, 'dicționarele'), (37, 'dictionarele');
INSERT INTO lexem (id, inflection) VALUES (38, 'ghiocel'), (38, 'ghiocelul'), (38, 'ghiocei'), (38, 'ghioceii');
INSERT INTO lexem (id, inflection) VALUES (39, 'mărțișor'), (39, 'martisor'), (39, 'mărțișorul'), (39, 'martisorul'), (39, 'mărțișoare'), (39, 'martisoare'), (39, 'mărțișoarele'), (39, 'martisoarele');
INSERT INTO lexem (id, inflection) VALUES (40, 'plăcintă'), (40, 'placinta'), (40, 'plăcinta'), (40, 'plăcinte'), (40, 'placinte'), (40, 'plăcintei'), (40, 'placintei'), (40, 'plăcintele'), (40, 'placintele');
INSERT INTO lexem_definition (lexem_id, definition_id) VALUES
(1, 10701),
(1, 21401),
(2, 32102),
(2, 42802),
(3, 53503),
(3, 64203),
(4, 74904),
(4, 85604),
(5, 96305),
(5, 107005),
(6, 117706),
(6, 128406),
(7, 139107),
(7, 149807),
(8, 160508),
(8, 171208),
(9, 181909),
(9, 192609),
(10, 203310),
(10, 214010),
(11, 224711),
(11, 235411),
(12, 246112),
(12, 256812),
(13, 267513),
(13, 278213),
(14, 288914),
(14, 299614),
(15, 310315),
(15, 321015),
(16, 331716),
(16, 342416),
(17, 353117),
(17, 363817),
(18, 374518),
(18, 385218),
(19, 395919),
(19, 406619),
(20, 417320),
(20, 428020),
(21, 438721),
(21, 449421),
(22, 460122),
(22, 470822),
(23, 481523),
(23, 492223),
(24, 502924),
(24, 513624),
(25, 524325),
(25, 535025),
(26, 545726),
(26, 556426),
(27, 567127),
(27, 577827),
(28, 588528),
(28, 599228),
(29, 609929),
(29, 620629),
(30, 631330),
(30, 642030),
(31, 652731),
(31, 663431),
(32, 674132),
(32, 684832),
(33, 695533),
(33, 706233),
(34, 716934),
(34, 727634),
(35, 738335),
(35, 749035),
(36, 759736),
(36, 770436),
(37, 781137),
(37, 791837),
(38, 802538),
(38, 813238),
(39, 823939),
(39, 834639),
(40, 845340),
(40, 856040);
INSERT INTO definition (id, definition, source_id) VALUES (10701, '@C''ASĂ,@ $case,$ #s. f.# @1.@ Clădire destinată să servească drept locuință oamenilor; locuință, cămin. * #Expr.# $A face casă (bună) cu cineva$ = a trăi în bună înțelegere cu cineva. @2.@ Familie; gospodărie. @3.@ Instituție sau întreprindere cu un anumit rol public. $Casă de cultură.$ @4.@ Ghișeu unde se încasează sau se plătesc bani. – Din #lat.# $casa.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (21401, '@c''asă@ #s. f.#, #g.-d. art.# $c''asei;$ #pl.# $c''ase$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (32102, '@''APĂ,@ $ape,$ #s. f.# @1.@ Lichid transparent, fără culoare, fără miros și fără gust, compus din hidrogen și oxigen, care formează râurile, lacurile, mările și oceanele. $Apă de izvor.$ @2.@ Întindere de apă (@1@): râu, lac, mare. * #Expr.# $A aduce apă la moara cuiva$ = a sprijini pe cineva în interesele lui. – Din #lat.# $aqua.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (42802, '@''apă@ #s. f.#, #g.-d. art.# $''apei;$ #pl.# $''ape$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (53503, '@M''ASĂ,@ $mese,$ #s. f.# @1.@ Mobilă formată dintr-o placă de lemn (sau din alt material) așezată pe unul sau mai multe picioare, pe care se mănâncă, se scrie etc. @2.@ Mâncare servită la anumite ore ale zilei. $Masa de prânz.$ * #Expr.# $A sta la masă$ = a mânca. – Din #lat.# $mensa.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (64203, '@m''asă@ #s. f.#, #g.-d. art.# $m''esei;$ #pl.# $m''ese$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (74904, '@SO''ARE,@ (@2@) $sori,$ #s. m.# @1.@ Astrul central al sistemului nostru planetar, în jurul căruia se rotesc Pământul și celelalte planete și care dă lumină și căldură. @2.@ Stea cu lumină proprie, centru al unui sistem planetar. @3.@ Lumina și căldura răspândite de soare (@1@). $A sta la soare.$ – Din #lat.# $sol, -is.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (85604, '@so''are@ #s. m.#, #g.-d. art.# $so''arelui;$ #pl.# $sori$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (96305, '@L''UNĂ,@ $luni,$ #s. f.# @1.@ Corp ceresc care se rotește în jurul Pământului și îl luminează noaptea cu lumina primită de la Soare. @2.@ Fiecare dintre cele douăsprezece diviziuni ale anului calendaristic. $Luna mai.$ – Din #lat.# $luna.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (107005, '@l''ună@ #s. f.#, #g.-d. art.# $l''unii;$ #pl.# $luni$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (117706, '@STEA,@ $stele,$ #s. f.# @1.@ Corp ceresc care are lumină proprie și care, noaptea, se vede pe cer ca un punct luminos. * #Expr.# $A se naște sub o stea norocoasă$ = a avea noroc în viață. @2.@ Figură geometrică cu mai multe colțuri, care imită forma sub care se văd stelele (@1@). @3.@ #Fig.# Artist foarte cunoscut; vedetă. – Din #lat.# $stella.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (128406, '@stea@ #s. f.#, #art.# $ste''aua,$ #g.-d. art.# $st''elei;$ #pl.# $st''ele$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (139107, '@OCHI,@ $ochi,$ #s. m.# @1.@ Fiecare dintre cele două organe ale vederii, așezate în partea din față a capului. * #Expr.# $A închide ochii$ = a muri. $Între patru ochi$ = fără martori. @2.@ Privire, văz. – Din #lat.# $oc(u)lus.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (149807, '@ochi@ #s. m.#, #art.# $''ochiul;$ #pl.# $ochi$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (160508, '@OM,@ $oameni,$ #s. m.# @1.@ Ființă superioară, socială, care are gândire și limbaj articulat și care produce unelte și transformă natura. @2.@ Persoană, individ. $Un om de treabă.$ * #Expr.# $Om de cuvânt$ = persoană care își ține promisiunile. – Din #lat.# $homo.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (171208, '@om@ #s. m.#, #pl.# $o''ameni$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (181909, '@ZI,@ $zile,$ #s. f.# @1.@ Interval de timp cât Soarele luminează Pământul, de la răsăritul până la apusul lui. * #Expr.# $Ziua-n amiaza mare$ = în plină zi. @2.@ Interval de 24 de ore, socotit de la o miezonoapte la cealaltă. – Din #lat.# $dies.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (192609, '@zi@ #s. f.#, #art.# $z''iua,$ #g.-d. art.# $z''ilei;$ #pl.# $z''ile$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (203310, '@VÂNT,@ $vânturi,$ #s. n.# Mișcare a aerului care se deplasează pe orizontală, produsă de diferențele de temperatură și de presiune dintre două regiuni ale atmosferei. * #Expr.# $A umbla după vânt$ = a umbla după lucruri fără folos. – Din #lat.# $ventus.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (214010, '@vânt@ #s. n.#, #pl.# $v''ânturi$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (224711, '@PÂ''INE,@ $pâini,$ #s. f.# @1.@ Aliment preparat din făină de grâu (sau din alte cereale) frământată cu apă, sare și drojdie, dospit și copt în cuptor. @2.@ #Fig.# Hrană; mijloace de trai. * #Expr.# $A-și câștiga pâinea$ = a munci pentru a trăi. – Din #lat.# $panis.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (235411, '@pâ''ine@ #s. f.#, #g.-d. art.# $pâ''inii;$ #pl.# $pâini$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (246112, '@L''APTE@ #s. n.# @1.@ Lichid alb, hrănitor, secretat de glandele mamare ale femeii și ale femelelor mamiferelor, pentru hrana puilor. $Lapte de vacă.$ @2.@ Sucul alb al unor plante. – Din #lat.# $lac, lactis.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (256812, '@l''apte@ #s. n.#, #g.-d. art.# $l''aptelui$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (267513, '@C''ARTE,@ $cărți,$ #s. f.# @1.@ Scriere cu un anumit subiect, tipărită și legată în volum. @2.@ Învățătură, studii, cunoștințe. * #Expr.# $A ști carte$ = a ști să citească și să scrie; a fi învățat. @3.@ Fiecare dintre cartoanele dreptunghiulare care formează un joc de cărți. – Din #lat.# $charta.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (278213, '@c''arte@ #s. f.#, #g.-d. art.# $c''ărții;$ #pl.# $cărți$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (288914, '@FLO''ARE,@ $flori,$ #s. f.# @1.@ Parte a unei plante, adesea frumos colorată și mirositoare, care conține organele de reproducere. @2.@ Plantă care face flori (@1@) frumoase, cultivată pentru podoabă. @3.@ #Fig.# Partea cea mai bună, cea mai aleasă a unui lucru. $Floarea tinereții.$ – Din #lat.# $flos, -oris.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (299614, '@flo''are@ #s. f.#, #g.-d. art.# $fl''orii;$ #pl.# $flori$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (310315, '@M''UNTE,@ $munți,$ #s. m.# Formă de relief care se înalță mult deasupra terenurilor din jur, cu vârfuri și versanți abrupți. * #Expr.# $A promite munți de aur$ = a promite lucruri mari, pe care nu le poate îndeplini. – Din #lat.# $mons, montis.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (321015, '@m''unte@ #s. m.#, #pl.# $munți$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (331716, '@C''ÂINE,@ $câini,$ #s. m.# Mamifer carnivor domestic din familia canidelor, folosit pentru pază, pentru vânătoare sau ca animal de companie ($Canis familiaris$). * #Expr.# $A trăi ca câinele cu pisica$ = a trăi în neînțelegere. – Din #lat.# $canis.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (342416, '@c''âine@ #s. m.#, #pl.# $câini$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (353117, '@PIS''ICĂ,@ $pisici,$ #s. f.# Mamifer carnivor domestic din familia felidelor, cu corpul suplu, acoperit cu blană moale, crescut în case pentru a prinde șoarecii și ca animal de companie ($Felis catus$). – $Pis$ (#interj.#) + #suf.# $-ică.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (363817, '@pis''ică@ #s. f.#, #g.-d. art.# $pis''icii;$ #pl.# $pis''ici$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (374518, '@M''ÂNĂ,@ $mâini,$ #s. f.# Fiecare dintre cele două membre superioare ale corpului omenesc, de la umăr până la vârful degetelor; partea acestui membru de la încheietură până la vârful degetelor. * #Expr.# $A da mâna cu cineva$ = a saluta pe cineva strângându-i mâna. $Pe mâna cuiva$ = în grija cuiva. – Din #lat.# $manus.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (385218, '@m''ână@ #s. f.#, #g.-d. art.# $m''âinii;$ #pl.# $mâini$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (395919, '@FR''UNZĂ,@ $frunze,$ #s. f.# Organ al plantelor, de obicei verde, turtit și subțire, prin care se fac respirația, fotosinteza și transpirația. * $Frunză verde$ = formulă cu care încep multe cântece populare. – Din #lat.# $frondia.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (406619, '@fr''unză@ #s. f.#, #g.-d. art.# $fr''unzei;$ #pl.# $fr''unze$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (417320, '@DRUM,@ $drumuri,$ #s. n.# @1.@ Fâșie de teren amenajată pentru circulația oamenilor și a vehiculelor; cale, șosea. @2.@ Deplasare dintr-un loc în altul; călătorie. * #Expr.# $Drum bun!$ = formulă de urare la plecare. – Din #sl.# $drumŭ.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (428020, '@drum@ #s. n.#, #pl.# $dr''umuri$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (438721, '@FERE''ASTRĂ,@ $ferestre,$ #s. f.# Deschizătură în peretele unei clădiri sau al unui vehicul, prin care pătrund aerul și lumina, prevăzută de obicei cu un cadru cu geamuri. – Din #lat.# $fenestra.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (449421, '@fere''astră@ #s. f.#, #g.-d. art.# $fer''estrei;$ #pl.# $fer''estre$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (460122, '@PRI''ETEN, -Ă,@ $prieteni, -e,$ #s. m.# și #f.# Persoană de care cineva este legat printr-o afecțiune reciprocă, bazată pe încredere și pe stimă; amic. * $Prietenul la nevoie se cunoaște$ = adevărații prieteni se arată în momentele grele. – Din #sl.# $prijatelĭ.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (470822, '@pri''eten@ #s. m.#, #pl.# $pri''eteni$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (481523, '@GRĂD''INĂ,@ $grădini,$ #s. f.# Teren, de obicei pe lângă casă, pe care se cultivă legume, flori sau pomi fructiferi. ** $Grădină publică$ = parc amenajat pentru plimbare și odihnă. – Din #sl.# $gradina.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (492223, '@grăd''ină@ #s. f.#, #g.-d. art.# $grăd''inii;$ #pl.# $grădini$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (502924, '@PĂD''URE,@ $păduri,$ #s. f.# Suprafață întinsă de teren acoperită cu copaci care cresc în mod natural sau sunt plantați; codru. * #Expr.# $A vorbi (ca) în pădure$ = a vorbi fără să fie ascultat. – Din #lat.# $padulem.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (513624, '@păd''ure@ #s. f.#, #g.-d. art.# $păd''urii;$ #pl.# $păduri$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (524325, '@ZĂP''ADĂ,@ $zăpezi,$ #s. f.# Precipitație atmosferică solidă, formată din cristale de gheață grupate în fulgi albi; strat format din acești fulgi pe pământ; nea, omăt. – Din #sl.# $zapadŭ.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (535025, '@zăp''adă@ #s. f.#, #g.-d. art.# $zăp''ezii;$ #pl.# $zăpezi$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (545726, '@ȘCO''ALĂ,@ $școli,$ #s. f.# @1.@ Instituție de învățământ în care se predau cunoștințele de bază sau de specialitate. @2.@ Clădirea în care funcționează o școală (@1@). @3.@ Curent științific sau artistic urmat de mai mulți adepți. * #Expr.# $A face școală$ = a avea urmași, a fi imitat. – Din #sl.# $škola.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (556426, '@șco''ală@ #s. f.#, #g.-d. art.# $șc''olii;$ #pl.# $școli$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (567127, '@C''ÂNTEC,@ $cântece,$ #s. n.# @1.@ Compoziție muzicală, de obicei scurtă, pentru voce, cu sau fără acompaniament; melodie cântată. @2.@ Sunetele melodioase scoase de păsări. $Cântecul privighetorii.$ – Din #lat.# $canticum.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (577827, '@c''ântec@ #s. n.#, #pl.# $c''ântece$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (588528, '@NO''APTE,@ $nopți,$ #s. f.# Interval de timp cuprins între apusul și răsăritul soarelui, când este întuneric. * #Expr.# $Noapte bună!$ = formulă de salut la despărțire, seara. $Zi și noapte$ = neîncetat. – Din #lat.# $nox, noctis.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (599228, '@no''apte@ #s. f.#, #g.-d. art.# $n''opții;$ #pl.# $nopți$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (609929, '@I''ARNĂ,@ $ierni,$ #s. f.# Anotimpul cel mai friguros al anului, care urmează după toamnă și precedă primăvara, cuprins între 22 decembrie și 21 martie. – Din #lat.# $hiberna.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (620629, '@i''arnă@ #s. f.#, #g.-d. art.# $i''ernii;$ #pl.# $ierni$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (631330, '@TO''AMNĂ,@ $toamne,$ #s. f.# Anotimpul care urmează după vară și precedă iarna, cuprins între 23 septembrie și 21 decembrie, când se coc fructele târzii și cad frunzele. – Din #lat.# $autumna.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (642030, '@to''amnă@ #s. f.#, #g.-d. art.# $to''amnei;$ #pl.# $to''amne$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (652731, '@ÎNȚELEPCI''UNE,@ $înțelepciuni,$ #s. f.# Capacitatea de a judeca drept și de a lua hotărâri chibzuite, dobândită prin cunoaștere și experiență de viață; chibzuință. – $Înțelept$ + #suf.# $-ciune.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (663431, '@înțelepci''une@ #s. f.#, #g.-d. art.# $înțelepci''unii$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (674132, '@DR''AGOSTE,@ $dragoste,$ #s. f.# @1.@ Sentiment de afecțiune puternică față de cineva sau de ceva; iubire. $Dragoste de țară.$ @2.@ Sentiment de atracție între două persoane de sex opus. – $Drag$ + #suf.# $-oste.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (684832, '@dr''agoste@ #s. f.#, #g.-d. art.# $dr''agostei$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (695533, '@BUCUR''IE,@ $bucurii,$ #s. f.# Sentiment de mulțumire sufletească, de veselie, provocat de o împrejurare fericită. * #Expr.# $A-i sări (cuiva) inima de bucurie$ = a se bucura foarte mult. – $Bucura$ + #suf.# $-ie.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (706233, '@bucur''ie@ #s. f.#, #art.# $bucur''ia,$ #g.-d. art.# $bucur''iei;$ #pl.# $bucur''ii$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (716934, '@FRUMUS''EȚE,@ $frumuseți,$ #s. f.# Însușirea a ceea ce este frumos; armonie a formelor, a culorilor sau a sunetelor, care produce o plăcere estetică. * #Expr.# $De toată frumusețea$ = foarte frumos. – $Frumos$ + #suf.# $-ețe.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (727634, '@frumus''ețe@ #s. f.#, #g.-d. art.# $frumus''eții;$ #pl.# $frumuseți$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (738335, '@LIBERT''ATE,@ $libertăți,$ #s. f.# @1.@ Posibilitatea de a acționa după propria voință, fără constrângeri. @2.@ Situația unei persoane care nu se află în stare de detenție. – Din #fr.# $liberté,$ #lat.# $libertas, -atis.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (749035, '@libert''ate@ #s. f.#, #g.-d. art.# $libert''ății;$ #pl.# $libertăți$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (759736, '@CUV''ÂNT,@ $cuvinte,$ #s. n.# @1.@ Unitate de bază a vocabularului, formată dintr-un sunet sau dintr-un grup de sunete, care are un înțeles. @2.@ Vorbă, spusă. * #Expr.# $A-și ține cuvântul$ = a face ce a promis. $A lua cuvântul$ = a începe să vorbească într-o adunare. – Din #lat.# $conventum.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (770436, '@cuv''ânt@ #s. n.#, #pl.# $cuv''inte$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (781137, '@DICȚION''AR,@ $dicționare,$ #s. n.# Lucrare în care cuvintele unei limbi (sau ale unui domeniu) sunt așezate de obicei în ordine alfabetică și explicate în aceeași limbă sau traduse în altă limbă. $Dicționar explicativ.$ – Din #fr.# $dictionnaire.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (791837, '@dicțion''ar@ #s. n.#, #pl.# $dicțion''are$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (802538, '@GHIOC''EL,@ $ghiocei,$ #s. m.# Plantă erbacee cu bulb, care înflorește primăvara devreme, adesea când mai este zăpadă, cu flori albe, în formă de clopoțel ($Galanthus nivalis$). – $Ghioc$ + #suf.# $-el.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (813238, '@ghioc''el@ #s. m.#, #pl.# $ghioc''ei$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (823939, '@MĂRȚIȘ''OR,@ $mărțișoare,$ #s. n.# @1.@ Mic obiect de podoabă legat cu un fir de mătase alb și roșu, care se oferă ca dar la 1 martie. @2.@ #Pop.# Numele lunii martie. – $Marț$ (#reg.# „martie”) + #suf.# $-ișor.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (834639, '@mărțiș''or@ #s. n.#, #pl.# $mărțișo''are$', 2);
INSERT INTO definition (id, definition, source_id) VALUES (845340, '@PLĂC''INTĂ,@ $plăcinte,$ #s. f.# Preparat din foi subțiri de aluat, umplute cu brânză, carne, fructe etc. și coapte în cuptor. – Din #lat.# $placenta.$', 1);
INSERT INTO definition (id, definition, source_id) VALUES (856040, '@plăc''intă@ #s. f.#, #g.-d. art.# $plăc''intei;$ #pl.# $plăc''inte$', 2);
