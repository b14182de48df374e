/*
 * Batch-inserts records into css_consistent_tx_ls, copying each field of CssConsistentTxLsDO and
 * adding TBSJ as a timestamp taken once per call and shared by every row.
 */
package com.zaldavan.springframework.core.consistent.dao;

import com.zaldavan.springframework.core.consistent.pojo.domain.CssConsistentTxLsDO;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

public class CssConsistentTxLsDao {

    public static final String NAME = "cssConsistentTxLsDao";
    
	private final JdbcTemplate jdbcTemplate;

	public CssConsistentTxLsDao(DataSource ds) {
		jdbcTemplate = new JdbcTemplate(ds);
	}

	private final String SQL_INSERT = "insert into css_consistent_tx_ls(txid, ywid, SERVICE_BEAN_NAME, TYPE, STATUS, APPLICATION_NAME, NEXT_PROCESS_TIME,  "
									+ "CURRENT_RETRY_TIME, CURRENT_ROLLBACK_TIME, MAX_RETRY_TIME, MAX_ROLLBACK_TIME, PARAMS, LRRQ, XGRQ, TBSJ) "
									+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	
	public void insert(List<CssConsistentTxLsDO> txlsList) {
		// Taken once, so every row in one call carries the same TBSJ, while LRRQ and XGRQ keep the
		// values already on each object.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		List<Object[]> batchArgs = new ArrayList<>();
		txlsList.forEach(ls -> batchArgs.add(new Object[] { ls.getTxid(), 
															ls.getYwid(),
															ls.getServiceBeanName(),
															ls.getType(),
															ls.getStatus(),
															ls.getApplicationName(),
															ls.getNextProcessTime(),
															ls.getCurrentRetryTime(),
															ls.getCurrentRollbackTime(),
															ls.getMaxRetryTime(),
															ls.getMaxRollbackTime(),
															ls.getParams(),
															ls.getLrrq(),
															ls.getXgrq(),
															now }));

		// Sends the whole list as one JDBC batch and discards the per-row update counts; an empty
		// list gives an empty batch.
		jdbcTemplate.batchUpdate(SQL_INSERT, batchArgs);
	}

}
