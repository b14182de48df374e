-- 缓存配置表: 每行一个缓存池 (TxtHcbxxDO / CssCacheConfigDao)
CREATE TABLE t_xt_hcbxx (
  table_name           VARCHAR(100)  NOT NULL,
  cache_name           VARCHAR(100)  NOT NULL,
  data_query_sql       VARCHAR(4000) NOT NULL,
  row_count            VARCHAR(20),
  index_columns        VARCHAR(200),
  default_value_column VARCHAR(100),
  version              VARCHAR(50)   NOT NULL,
  xy_bj                CHAR(1)       NOT NULL DEFAULT 'Y',
  generate_json        CHAR(1),
  query_from_db        CHAR(1)       NOT NULL DEFAULT 'N',
  group_index_columns  VARCHAR(200),
  PRIMARY KEY (cache_name, table_name)
);
