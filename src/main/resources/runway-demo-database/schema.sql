-- The guestbook's table and key sequence, made in each site's schema on its first use.
CREATE SEQUENCE IF NOT EXISTS runway_demo_database__entry_seq;

CREATE TABLE IF NOT EXISTS runway_demo_database__entry (
    id BIGINT PRIMARY KEY,
    version INTEGER NOT NULL,
    name VARCHAR(80) NOT NULL,
    message VARCHAR(1000) NOT NULL,
    created_at TIMESTAMP(6) WITH TIME ZONE NOT NULL,
    updated_at TIMESTAMP(6) WITH TIME ZONE NOT NULL,
    updater VARCHAR(64) NOT NULL
);
