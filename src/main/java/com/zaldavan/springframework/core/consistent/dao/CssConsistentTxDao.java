/*
 * Runs JdbcTemplate SQL against the css_consistent_tx table of one data source. It pages out due
 * records of TYPE '1' and TYPE '2' with STATUS '1' that are still under their attempt limit, and
 * advances their counter and next due time. It also lists STATUS '2' or '3' records older than a
 * cutoff, deletes by txid, inserts records and sets status. The two counter updates match on the
 * old counter value, so the int they return is 0 when the row no longer matched, for example
 * because its counter had already moved.
 */
package com.zaldavan.springframework.core.consistent.dao;

import com.zaldavan.springframework.core.consistent.enums.ConsistentStatus;
import com.zaldavan.springframework.core.consistent.pojo.domain.CssConsistentTxDO;

import java.sql.Timestamp;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

public class CssConsistentTxDao {
	
    public static final String NAME = "cssConsistentTxDao";

	private final JdbcTemplate jdbcTemplate;
	/**
	 * One mapper is shared by all queries; it matches underscore columns such as NEXT_PROCESS_TIME
	 * to camelCase properties such as nextProcessTime.
	 */
	private final BeanPropertyRowMapper<CssConsistentTxDO> txDoMapper = 
					new BeanPropertyRowMapper<>(CssConsistentTxDO.class);

	public CssConsistentTxDao(DataSource ds) {
		jdbcTemplate = new JdbcTemplate(ds);
	}
	
	
	/**
	 * LIMIT offset, count: offset 20 with limit 20 returns rows 21 to 40. Without ORDER BY, the
	 * database chooses the row order.
	 */
	private final String SQL_QUERYNOTCOMMITRETRYTXLIST = 
			"select * "
			 + "from css_consistent_tx "
			 + "where now() > NEXT_PROCESS_TIME "
			 + " and TYPE = '1' " 
			 + " and STATUS = '1' "
			 + " and APPLICATION_NAME = ? " 
			 + " and CURRENT_RETRY_TIME < MAX_RETRY_TIME "
			 + " limit ?, ?";
	/**
	 * 获取需要重试的事务列表（status = '1', 且 currentRetryTime < maxRetryTime)
	 * @param applicationName 应用服务名
	 */
    public List<CssConsistentTxDO> queryNotCommitRetryTxList(String applicationName, int offset, int limit) {
    	return jdbcTemplate.query(SQL_QUERYNOTCOMMITRETRYTXLIST,
							    	new Object[] { applicationName, offset, limit },
									txDoMapper);
    }
	
	private final String SQL_QUERYNOTCOMMITROLLBACKTXLIST = 
			"select * "
			 + "from css_consistent_tx "
			 + "where now() > NEXT_PROCESS_TIME "
			 + " and TYPE = '2' " 
			 + " and STATUS = '1' "
			 + " and APPLICATION_NAME = ? " 
			 + " and CURRENT_ROLLBACK_TIME < MAX_ROLLBACK_TIME "
			 + " limit ?, ? ";
	/**
	 * 获取需要回滚的事务列表（status = '1', 且 currentRollbackTime < maxRollbackTime)
	 * @param applicationName 应用服务名
	 */
    public List<CssConsistentTxDO> queryNotCommitRollbackTxList(String applicationName, int offset, int limit) {
    	return jdbcTemplate.query(SQL_QUERYNOTCOMMITROLLBACKTXLIST,
									new Object[] { applicationName, offset, limit },
									txDoMapper);
    }
	
	
	/**
	 * TYPE is both a condition (must be '1') and a new value, so any other toType moves the record
	 * out of the retry query. The CURRENT_RETRY_TIME = old condition makes the update a
	 * compare-and-set.
	 */
	private final String SQL_UPDATERETRYTIME = 
			"update css_consistent_tx "
	    	 + " set CURRENT_RETRY_TIME = ?, NEXT_PROCESS_TIME = ?, TYPE = ?, xgrq = ? " 
	        + "where txid = ? " 
	          + "and ywid = ? " 
	          + "and TYPE = '1' " 
	          + "and STATUS = '1' "
	          + "and CURRENT_RETRY_TIME = ?";
	/**
	 * 更新事务记录的重试次数、类型和下次处理时间
	 * @param txid 事务id
	 * @param ywid 业务id
	 * @param oldCurrentRetryTime 旧的
	 * @param toCurrentRetryTime 转换为的
	 */
	public int updateRetryTime(String txid, String ywid, int oldCurrentRetryTime, int toCurrentRetryTime, String toType, int nextProcessTimeAfterMinute) {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Minutes are converted to milliseconds in long arithmetic: 5 minutes gives now + 300000
		// ms, and the 60000L literal keeps the product from overflowing int.
		Timestamp nextProcessTime = new Timestamp(now.getTime() + nextProcessTimeAfterMinute * 60000L);
		return jdbcTemplate.update(SQL_UPDATERETRYTIME,
									new Object[] { toCurrentRetryTime,
												    nextProcessTime,
												    toType,
												    now,
											        txid, 
											        ywid,
											        oldCurrentRetryTime});
	}
	
	/**
	 * Same compare-and-set on the old counter as the retry update, but TYPE is left unchanged.
	 */
	private final String SQL_UPDATEROLLBACKTIME = 
			"update css_consistent_tx "
    	 + " set CURRENT_ROLLBACK_TIME = ?, NEXT_PROCESS_TIME = ?, xgrq = ? " 
        + "where txid = ? " 
          + "and ywid = ? " 
          + "and TYPE = '2' " 
          + "and STATUS = '1' "
          + "and CURRENT_ROLLBACK_TIME = ?";
	/**
	 * 更新事务记录的回滚次数和下次处理时间
	 * @param txid 事务id
	 * @param ywid 业务id
	 * @param oldCurrentRollbackTime 旧的
	 * @param toCurrentRollbackTime 转换为的
	 */
	public int updateRollbackTime(String txid, String ywid, int oldCurrentRollbackTime, int toCurrentRollbackTime, int nextProcessTimeAfterMinute) {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		Timestamp nextProcessTime = new Timestamp(now.getTime() + nextProcessTimeAfterMinute * 60000L);
		return jdbcTemplate.update(SQL_UPDATEROLLBACKTIME,
			    						new Object[] { toCurrentRollbackTime,
														    nextProcessTime,
														    now,
													        txid, 
													        ywid,
													        oldCurrentRollbackTime});
	}
	
	
	/**
	 * FOR UPDATE holds row locks only until the current transaction ends, so the locks cover later
	 * steps only when one transaction wraps them.
	 */
	private final String SQL_QUERYCOMMITORROLLBACKTXLIST = 
		   "select *"
		 + " from css_consistent_tx "
		 + " where lrrq < ? "
		 + " and STATUS IN ('2', '3') "
		 + " and APPLICATION_NAME = ? "
		 + " limit ?, ? for update ";
	/**
	 * 根据status：提交成功 或 回滚成功，且录入时间 在 beforeMinutes 分钟之前，查询准备复制到LS表的事务。
	 * @param applicationName 应用服务名
	 */
	public List<CssConsistentTxDO> queryCommitOrRollbackTxList(String applicationName, int offset, int limit, int beforeMinutes) {
		// Cutoff is now minus beforeMinutes; 240 selects records whose lrrq is more than four
		// hours old.
		Timestamp beforeLrrq = new Timestamp(System.currentTimeMillis() - beforeMinutes * 60000L);
		return  jdbcTemplate.query(SQL_QUERYCOMMITORROLLBACKTXLIST,
									new Object[] { beforeLrrq, applicationName,
									 			   offset, limit}, 
									txDoMapper);
	}
	
	/**
	 * 根据txid集合，删除指定的tx记录
	 * @param txidList 事务id集合
	 */
	public void deleteByTxIds(List<String> txidList) {
		// Writes one placeholder per id, for example three ids give "in (?,?,?)". The first ? is
		// always written, so the list must hold at least one id.
		StringBuilder sql = new StringBuilder("delete from css_consistent_tx where txid in (");
		sql.append("?");
		for (int i = 1; i < txidList.size(); i++) {
			sql.append(",?");
		}
		sql.append(")");
		jdbcTemplate.update(sql.toString(), txidList.toArray());
	}
	
	
	private final String SQL_INSERT = "insert into css_consistent_tx(txid, ywid, SERVICE_BEAN_NAME, TYPE, STATUS, APPLICATION_NAME, NEXT_PROCESS_TIME,  "
									+ "CURRENT_RETRY_TIME, CURRENT_ROLLBACK_TIME, MAX_RETRY_TIME, MAX_ROLLBACK_TIME, PARAMS, LRRQ, XGRQ) "
									+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * 插入一个tx
     */
    public void insert(CssConsistentTxDO tx) {
    	// LRRQ and XGRQ both get this insert time; any such values already on the passed object
    	// are not used.
    	Timestamp now = new Timestamp(System.currentTimeMillis());
		jdbcTemplate.update(SQL_INSERT,
							new Object[] { tx.getTxid(),
										   tx.getYwid(),
										   tx.getServiceBeanName(),
										   tx.getType(), 
										   tx.getStatus(), 
									       tx.getApplicationName(), 
									       tx.getNextProcessTime(), 
									       tx.getCurrentRetryTime(), 
									       tx.getCurrentRollbackTime(), 
									       tx.getMaxRetryTime(), 
									       tx.getMaxRollbackTime(), 
									       tx.getParams(), 
									       now,
									       now});
    }
	
	
	private final String SQL_UPDATESTATUS = "update css_consistent_tx set STATUS = ?, XGRQ = ? where txid = ? and ywid = ?";
	/**
	 * 更新状态
	 */
    public int updateStatus(String txid, String ywid, ConsistentStatus status) {
		// Matches on txid and ywid only, with no STATUS or TYPE condition, so it overwrites
		// whatever status the row had; returns the number of rows changed.
		return jdbcTemplate.update(SQL_UPDATESTATUS,
							        new Object[] { status.getValue(),
									 			   new Timestamp(System.currentTimeMillis()),
											       txid,
											       ywid});
    }

}
