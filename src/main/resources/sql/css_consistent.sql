-- 一致性事务表（CssConsistentTxDao）与其历史表（CssConsistentTxLsDao），MariaDB/MySQL
create table css_consistent_tx (
	TXID varchar(64) not null primary key,
	YWID varchar(64),
	SERVICE_BEAN_NAME varchar(128),
	TYPE varchar(1),
	STATUS varchar(1),
	APPLICATION_NAME varchar(128),
	NEXT_PROCESS_TIME datetime,
	CURRENT_RETRY_TIME int,
	CURRENT_ROLLBACK_TIME int,
	MAX_RETRY_TIME int,
	MAX_ROLLBACK_TIME int,
	PARAMS text,
	LRRQ datetime,
	XGRQ datetime
);

create table css_consistent_tx_ls (
	TXID varchar(64) not null primary key,
	YWID varchar(64),
	SERVICE_BEAN_NAME varchar(128),
	TYPE varchar(1),
	STATUS varchar(1),
	APPLICATION_NAME varchar(128),
	NEXT_PROCESS_TIME datetime,
	CURRENT_RETRY_TIME int,
	CURRENT_ROLLBACK_TIME int,
	MAX_RETRY_TIME int,
	MAX_ROLLBACK_TIME int,
	PARAMS text,
	LRRQ datetime,
	XGRQ datetime,
	TBSJ datetime
);
