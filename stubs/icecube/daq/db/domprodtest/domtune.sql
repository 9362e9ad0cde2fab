-- Schema of the FAT database table that DOMNames reads through BasicDB("fat").
CREATE DATABASE IF NOT EXISTS fat;
USE fat;
CREATE TABLE IF NOT EXISTS domtune (
    mbid        VARCHAR(16),
    thedomid    VARCHAR(16),
    thename     VARCHAR(64),
    location    VARCHAR(32),
    explanation VARCHAR(255)
);
