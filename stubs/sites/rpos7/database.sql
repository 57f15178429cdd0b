-- The base product's database, as the database stand-in seeds it (H2 in MSSQLServer mode).
CREATE USER IF NOT EXISTS upgrader PASSWORD 'upgrader-pw' ADMIN;

-- msm_rcver 5 is RPOS7 7.0.0.RC5; MSM_BASE_PRDCODE holds the Blowfish-encrypted base product code.
CREATE TABLE med_shop_mast (msm_customerid VARCHAR(20), msm_rcver VARCHAR(20), msm_default INT,
    msm_shop_code VARCHAR(20), msm_rad_lic_no VARCHAR(40), MSM_BASE_PRDCODE VARCHAR(80));
INSERT INTO med_shop_mast VALUES ('CUST-1001', '5', 1, NULL, 'LIC-7788-01', 'FqbKwctWcjI9WJMPG0YYbg==');

-- WR_PEER_GROUP_PORT is the port Tomcat listens on.
CREATE TABLE project_properties (PROP_NAME VARCHAR(60), PROP_VALUE VARCHAR(200));
INSERT INTO project_properties VALUES ('WR_PEER_GROUP_PORT', '8085');

CREATE TABLE POST_TO_CRM (PTC_PURPOSE VARCHAR(40), PTC_META_DATA VARCHAR(8000),
    PTC_STATUS CHAR(1), PTC_DATETIME DATETIME);
