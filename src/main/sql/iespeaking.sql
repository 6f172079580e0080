-- The bundled database, copied whole to the phone by IEDatabaseHandler.copyDataBase.
-- Question, CueCard and QuestionText hold the texts in the app's own encoding: left empty here.
CREATE TABLE IEVersion(Version INTEGER, DBVersion TEXT, OldDBUpdated INTEGER);
INSERT INTO IEVersion VALUES(30, '31', 0);

CREATE TABLE IEStats(StatName TEXT PRIMARY KEY, ValueInt INTEGER, ValueChar TEXT DEFAULT '');
CREATE TABLE ietips(tipname TEXT PRIMARY KEY, shown INTEGER);

CREATE TABLE Session1Topics(TopicID INTEGER PRIMARY KEY, Topic TEXT, NumQuestions INTEGER, Enabled INTEGER);
INSERT INTO Session1Topics VALUES(1, 'Hometown', 3, 1);
INSERT INTO Session1Topics VALUES(2, 'Work and Study', 3, 1);
INSERT INTO Session1Topics VALUES(3, 'Hobbies', 2, 0);
INSERT INTO Session1Topics VALUES(4, 'Travel', 2, 0);

CREATE TABLE Questions(ID INTEGER PRIMARY KEY, TopicID INTEGER, Question TEXT, TimeToAnswer INTEGER, DonePractising INTEGER DEFAULT 0);
INSERT INTO Questions VALUES(1, 1, '', 30, 0);
INSERT INTO Questions VALUES(2, 1, '', 30, 0);
INSERT INTO Questions VALUES(3, 1, '', 30, 0);
INSERT INTO Questions VALUES(4, 2, '', 30, 0);
INSERT INTO Questions VALUES(5, 2, '', 30, 0);
INSERT INTO Questions VALUES(6, 2, '', 30, 0);
INSERT INTO Questions VALUES(7, 3, '', 30, 0);
INSERT INTO Questions VALUES(8, 3, '', 30, 0);
INSERT INTO Questions VALUES(9, 4, '', 30, 0);
INSERT INTO Questions VALUES(10, 4, '', 30, 0);

CREATE TABLE CueCardTopics(TopicID INTEGER PRIMARY KEY, Topic TEXT, Enabled INTEGER);
INSERT INTO CueCardTopics VALUES(1, 'People', 1);
INSERT INTO CueCardTopics VALUES(2, 'Places', 1);
INSERT INTO CueCardTopics VALUES(3, 'Technology', 0);

CREATE TABLE Session3(QuestionID INTEGER PRIMARY KEY, TopicID INTEGER, Question TEXT, Time2Answer INTEGER, DonePractising INTEGER DEFAULT 0);
INSERT INTO Session3 VALUES(5001, 1, '', 60, 0);
INSERT INTO Session3 VALUES(5002, 1, '', 60, 0);
INSERT INTO Session3 VALUES(5003, 2, '', 60, 0);
INSERT INTO Session3 VALUES(5004, 2, '', 60, 0);
INSERT INTO Session3 VALUES(5005, 3, '', 60, 0);
INSERT INTO Session3 VALUES(5006, 3, '', 60, 0);

CREATE TABLE CueCards(CueCardID INTEGER PRIMARY KEY, CueCard TEXT, DonePractising INTEGER DEFAULT 0, CueCardName TEXT, TopicID INTEGER, Enabled INTEGER);
INSERT INTO CueCards VALUES(201, '', 0, 'A person you admire', 1, 1);
INSERT INTO CueCards VALUES(202, '', 0, 'A place you visited', 2, 1);
INSERT INTO CueCards VALUES(203, '', 0, 'A useful gadget', 3, 0);
INSERT INTO CueCards VALUES(204, '', 0, 'A memorable journey', 2, 0);

CREATE TABLE Tests(TestID TEXT PRIMARY KEY, TestName TEXT, Part1Description TEXT, Part2Description TEXT, Enabled INTEGER, DonePractising INTEGER DEFAULT 0, DoneTime TEXT, StartTime TEXT);
INSERT INTO Tests VALUES('T01', 'Test 1', 'Hometown', 'A person you admire', 1, 0, NULL, NULL);
INSERT INTO Tests VALUES('T02', 'Test 2', 'Work and Study', 'A place you visited', 1, 0, NULL, NULL);
INSERT INTO Tests VALUES('T03', 'Test 3', 'Hobbies', 'A useful gadget', 0, 0, NULL, NULL);

-- Part 0 is the examiner's opening; a Part 2 row of 60 s is the preparation time, spoken only.
CREATE TABLE TestDetails(_ID INTEGER PRIMARY KEY, TestID TEXT, QuestionID INTEGER, Part INTEGER, QuestionIndex INTEGER, QuestionText TEXT, MaxTimeAllowed INTEGER, DonePractising INTEGER DEFAULT 0, AskedWhen TEXT, DoneWhen TEXT);
INSERT INTO TestDetails VALUES(1, 'T01', 1, 0, 1, '', 20, 0, NULL, NULL);
INSERT INTO TestDetails VALUES(2, 'T01', 1, 1, 2, '', 30, 0, NULL, NULL);
INSERT INTO TestDetails VALUES(3, 'T01', 2, 1, 3, '', 30, 0, NULL, NULL);
INSERT INTO TestDetails VALUES(4, 'T01', 201, 2, 4, '', 60, 0, NULL, NULL);
INSERT INTO TestDetails VALUES(5, 'T01', 201, 2, 5, '', 120, 0, NULL, NULL);
INSERT INTO TestDetails VALUES(6, 'T01', 5001, 3, 6, '', 60, 0, NULL, NULL);
INSERT INTO TestDetails VALUES(7, 'T01', 5002, 3, 7, '', 60, 0, NULL, NULL);
INSERT INTO TestDetails VALUES(8, 'T02', 2, 0, 1, '', 20, 0, NULL, NULL);
INSERT INTO TestDetails VALUES(9, 'T02', 4, 1, 2, '', 30, 0, NULL, NULL);
INSERT INTO TestDetails VALUES(10, 'T02', 5, 1, 3, '', 30, 0, NULL, NULL);
INSERT INTO TestDetails VALUES(11, 'T02', 202, 2, 4, '', 60, 0, NULL, NULL);
INSERT INTO TestDetails VALUES(12, 'T02', 202, 2, 5, '', 120, 0, NULL, NULL);
INSERT INTO TestDetails VALUES(13, 'T02', 5003, 3, 6, '', 60, 0, NULL, NULL);
INSERT INTO TestDetails VALUES(14, 'T03', 3, 0, 1, '', 20, 0, NULL, NULL);
INSERT INTO TestDetails VALUES(15, 'T03', 7, 1, 2, '', 30, 0, NULL, NULL);
INSERT INTO TestDetails VALUES(16, 'T03', 203, 2, 3, '', 60, 0, NULL, NULL);
INSERT INTO TestDetails VALUES(17, 'T03', 203, 2, 4, '', 120, 0, NULL, NULL);
INSERT INTO TestDetails VALUES(18, 'T03', 5005, 3, 5, '', 60, 0, NULL, NULL);
