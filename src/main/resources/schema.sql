CREATE TABLE IF NOT EXISTS claim (
    id serial PRIMARY KEY,
    claimed_in_dashboard varchar(255),
    claimedby varchar(255),
    claim_date timestamp,
    source_type varchar(255),
    target_type varchar(255),
    semantics varchar(255),
    curation_date timestamp,
    curated_by varchar(255),
    approved boolean,
    source_id varchar(255),
    target_id varchar(255)
);
CREATE TABLE IF NOT EXISTS result (
    openaire_id varchar(255) PRIMARY KEY,
    title text,
    result_type varchar(255),
    access_rights varchar(255),
    embargo_end_date varchar(255),
    doi varchar(255),
    external_url text,
    collected_from varchar(255),
    record_format varchar(255),
    metadata_record text,
    record_path text
);
CREATE TABLE IF NOT EXISTS project (
    openaire_id varchar(255) PRIMARY KEY,
    name text,
    acronym varchar(255),
    funder_id varchar(255),
    funder_name text,
    funder_short_name varchar(255)
);
CREATE TABLE IF NOT EXISTS organization (
    openaire_id varchar(255) PRIMARY KEY,
    name text,
    short_name varchar(255),
    original_id varchar(255),
    ror_id varchar(255),
    grid_id varchar(255),
    url text,
    country varchar(255)
);
CREATE TABLE IF NOT EXISTS context (
    openaire_id varchar(255) PRIMARY KEY,
    name text
);
CREATE TABLE IF NOT EXISTS has_source_result (claim_id integer PRIMARY KEY, openaire_id varchar(255));
CREATE TABLE IF NOT EXISTS has_source_project (claim_id integer PRIMARY KEY, openaire_id varchar(255));
CREATE TABLE IF NOT EXISTS has_source_organization (claim_id integer PRIMARY KEY, openaire_id varchar(255));
CREATE TABLE IF NOT EXISTS has_source_context (claim_id integer PRIMARY KEY, openaire_id varchar(255));
CREATE TABLE IF NOT EXISTS has_target_result (claim_id integer PRIMARY KEY, openaire_id varchar(255));
CREATE TABLE IF NOT EXISTS notification (
    id serial PRIMARY KEY,
    openaire_id varchar(255),
    user_email varchar(255),
    frequency integer,
    notify boolean,
    last_interaction_date timestamp
);
CREATE TABLE IF NOT EXISTS metrics (
    id varchar(255) PRIMARY KEY,
    date timestamp,
    report text
);
