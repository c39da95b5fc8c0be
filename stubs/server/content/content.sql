-- The content package's database, built into data.db by the stand-in server with the sqlite3 tool.
CREATE TABLE categories (id INTEGER PRIMARY KEY, title TEXT);
CREATE TABLE protocols (id INTEGER PRIMARY KEY, title TEXT, type TEXT, file TEXT);
CREATE TABLE category_protocols (category_id INTEGER, protocol_id INTEGER);
CREATE TABLE guidelines (id INTEGER PRIMARY KEY, title TEXT);
CREATE TABLE assistants (id INTEGER PRIMARY KEY, title TEXT, file TEXT);
CREATE TABLE news_items (id INTEGER PRIMARY KEY, title TEXT);
CREATE TABLE searchable_content (id INTEGER PRIMARY KEY, content_type TEXT, content_id INTEGER);
CREATE TABLE search_terms (term TEXT, occurrences INTEGER, searchable_content_id INTEGER);

INSERT INTO categories VALUES (1, 'Hygiëne'), (2, 'Spoed'), (3, 'Administratie');
INSERT INTO protocols VALUES
  (1, 'Allergische reactie', 'fields', NULL),
  (2, 'Handen wassen', 'fields', NULL),
  (3, 'Instrumenten steriliseren', 'fields', NULL),
  (4, 'Meldformulier incidenten', 'file', 'meldformulier.pdf'),
  (5, 'Reanimatie', 'fields', NULL);
INSERT INTO category_protocols VALUES (1, 2), (1, 3), (2, 5), (2, 1), (2, 2), (3, 4);
INSERT INTO guidelines VALUES (1, 'Richtlijn infectiepreventie'), (2, 'Richtlijn privacy');
INSERT INTO assistants VALUES (1, 'Checklist opening praktijk', 'checklist_opening.pdf'), (2, 'Stappenplan ontruiming', 'ontruiming.pdf');
INSERT INTO news_items VALUES (1, 'Nieuwe autoclaaf in gebruik'), (2, 'Griepprik voor medewerkers'), (3, 'Rooster kerstdagen');

INSERT INTO searchable_content VALUES
  (1, 'protocol', 2), (2, 'protocol', 3), (3, 'protocol', 5), (4, 'protocol', 1), (5, 'protocol', 4),
  (6, 'guideline', 1), (7, 'guideline', 2),
  (8, 'news_item', 1), (9, 'news_item', 2), (10, 'news_item', 3),
  (11, 'assistant', 1), (12, 'assistant', 2);
INSERT INTO search_terms VALUES
  ('hygiene', 5, 1), ('hygiene', 3, 2), ('hygiene', 4, 6), ('hygiene', 1, 8), ('hygiene', 2, 11),
  ('handen', 6, 1), ('steriliseren', 4, 2), ('steriliseren', 2, 8),
  ('reanimatie', 7, 3), ('spoed', 3, 3), ('spoed', 2, 4), ('spoed', 1, 12),
  ('allergie', 3, 4), ('melden', 2, 5), ('incident', 4, 5),
  ('infectiepreventie', 3, 6), ('privacy', 5, 7), ('griepprik', 2, 9), ('rooster', 2, 10),
  ('checklist', 2, 11), ('ontruiming', 3, 12);
