-- Tables of the workflow service (MariaDB); run at every start, so each statement is idempotent.

-- form data filters and the URL form demo
CREATE TABLE IF NOT EXISTS ibps_bpm_form_filter (
	ID_ VARCHAR(64) NOT NULL PRIMARY KEY,
	PROC_DEF_KEY_ VARCHAR(64),
	NODE_ID_ VARCHAR(64),
	FORM_KEY_ VARCHAR(64),
	SUB_CODE_ VARCHAR(64),
	CONDITION_ VARCHAR(2000),
	CREATE_TIME_ DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ibps_bpm_url_form (
	ID_ VARCHAR(64) NOT NULL PRIMARY KEY,
	TITLE_ VARCHAR(200),
	CONTENT_ VARCHAR(2000)
) DEFAULT CHARSET = utf8mb4;

