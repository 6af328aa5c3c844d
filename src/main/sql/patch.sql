-- Schema of the patch expansion file (DictionaryManager.resourceDb), as DictionaryManager reads it.
CREATE TABLE resources(path TEXT, body BLOB);
CREATE TABLE audio(audioid TEXT, shortid TEXT, data BLOB, exactlen INTEGER);
