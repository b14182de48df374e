/*
 * Keeps a table of pending compensation records for each application and drives them through their
 * lifecycle. saveCssConsistent inserts an uncommitted row in its own transaction, and
 * updateCssConsistentStatus changes its status. The retry and rollback passes fetch uncommitted
 * rows one at a time, advance their counters, then call the named ICssConsistentService bean with
 * the stored parameters. copyToLs moves batches of rows from the active table to the history
 * table. Every query is scoped to the current application name, which is also stamped on each
 * inserted row.
 */
package com.zaldavan.springframework.core.consistent.service;

import com.zaldavan.springframework.core.boot.CssEnvInfoHolder;
import com.zaldavan.springframework.core.common.CssLogger;
import com.zaldavan.springframework.core.consistent.CssConsistentProperties;
import com.zaldavan.springframework.core.consistent.base.ICssConsistentService;
import com.zaldavan.springframework.core.consistent.dao.CssConsistentTxDao;
import com.zaldavan.springframework.core.consistent.dao.CssConsistentTxLsDao;
import com.zaldavan.springframework.core.consistent.enums.ConsistentStatus;
import com.zaldavan.springframework.core.consistent.enums.ConsistentType;
import com.zaldavan.springframework.core.consistent.pojo.domain.CssConsistentTxDO;
import com.zaldavan.springframework.core.consistent.pojo.domain.CssConsistentTxLsDO;
import com.zaldavan.springframework.utils.CssCommonUtils;
import com.zaldavan.springframework.utils.CssJsonUtils;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>分布式事务：服务对象</p>
 *
 */
@Component
public class CssConsistentService {
	private static final CssLogger LOG = CssLogger.getLogger(CssConsistentService.class);

	/**
	 * Supplies the retry, rollback and copy intervals and offsets used below.
	 */
	@Autowired
	private CssConsistentProperties properties;

	/**
	 * Optional for injection, so the service still starts without it; only copyToLs uses it.
	 */
	@Autowired(required = false)
	@Qualifier("cssConsistentTxLsDao")
	private CssConsistentTxLsDao txLsDao;

	/**
	 * Also optional for injection; every method here reads or writes through it.
	 */
	@Autowired(required = false)
	@Qualifier("cssConsistentTxDao")
	private CssConsistentTxDao txDao;

	/**
	 * 事务表插入数据
	 * 
	 * @param txid
	 *            事务id
	 * @param ywid
	 *            业务id
	 * @param serviceBeanName
	 *            服务bean名称
	 * @param maxRetryTime
	 *            最大重试次数
	 * @param maxRollbackTime
	 *            最大回滚次数
	 * @param params
	 *            补偿参数
	 * @param type
	 *            事务类型，1：重试，2：回滚
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW, transactionManager = "cssConsistentDsTransactionManager")
	public void saveCssConsistent(String txid, String ywid, String serviceBeanName, Integer maxRetryTime,
			Integer maxRollbackTime, Map<String, Object> params, ConsistentType type) {

		// REQUIRES_NEW commits this insert on its own, apart from any caller transaction, so the
		// record stays if the caller's work rolls back.
		CssConsistentTxDO cssConsistentDo = new CssConsistentTxDO();
		cssConsistentDo.setTxid(txid);
		cssConsistentDo.setYwid(ywid);
		cssConsistentDo.setServiceBeanName(serviceBeanName);
		// Stamping the application name scopes the row to this application, since the queries
		// below filter by the same name.
		cssConsistentDo.setApplicationName(CssEnvInfoHolder.get().getApplicationName());
		cssConsistentDo.setStatus(ConsistentStatus.UNCOMMITTED.getValue());
		// Counters start at 0, so the first retry pass moves the retry count from 0 to 1.
		cssConsistentDo.setCurrentRetryTime(0);
		cssConsistentDo.setCurrentRollbackTime(0);
		cssConsistentDo.setMaxRetryTime(maxRetryTime);
		cssConsistentDo.setMaxRollbackTime(maxRollbackTime);

		// 下次处理时间：当前时间加上对应类型的处理间隔
		cssConsistentDo.setNextProcessTime(LocalDateTime.now().plusMinutes((type == ConsistentType.RETRY
				? this.properties.getRetryInterval() : this.properties.getRollbackInterval())));
		cssConsistentDo.setType(type.getValue());

		// A null or empty map leaves params null, which the passes read back as an empty map.
		if (params != null && !params.isEmpty()) {
			cssConsistentDo.setParams(CssJsonUtils.toJson(params));
		}

		this.txDao.insert(cssConsistentDo);
	}

	/**
	 * 更新事务状态
	 * 
	 * @param txid
	 *            事务id
	 * @param ywid
	 *            业务id
	 * @param status
	 *            事务状态
	 * @return int 更新结果条
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW, transactionManager = "cssConsistentDsTransactionManager")
	public int updateCssConsistentStatus(String txid, String ywid, ConsistentStatus status) {
		// Passes through the row count from the DAO, in a new transaction of its own.
		return this.txDao.updateStatus(txid, ywid, status);
	}

	/**
	 * 重试
	 */
	public void retry() {
		// Fetches one row at a time until the query comes back empty. It depends on
		// updateRetryTime pushing each row's next time or its type, so a row that fails before it
		// is pushed ends this run instead of being fetched again.
		while (true) {
			List<CssConsistentTxDO> txList = this.txDao.queryNotCommitRetryTxList(
					CssEnvInfoHolder.get().getApplicationName(), 0, 1);

			// A null list is treated like an empty one and ends the pass.
			if (txList == null || txList.size() == 0) {
				break;
			}

			for (CssConsistentTxDO txdo : txList) {
				boolean pushed = false;
				try {
					String type = ConsistentType.RETRY.getValue();

					// Once this attempt reaches the retry limit, the row is switched to rollback,
					// unless the max rollback count is 0 or null. For example, with a max of 3 the
					// third attempt, with the current count at 2, sets type to ROLLBACK.
					if (txdo.getMaxRollbackTime() != null && (txdo.getMaxRollbackTime() != 0)
							&& (txdo.getMaxRetryTime() <= (txdo.getCurrentRetryTime() + 1))) {
						type = ConsistentType.ROLLBACK.getValue();
					}

					// The old and new counts go to the DAO together with the retry offset. When it
					// reports 0 updated rows, the row is skipped without calling the bean.
					int updatedRows = this.txDao.updateRetryTime(txdo.getTxid(), txdo.getYwid(),
							txdo.getCurrentRetryTime(), (txdo.getCurrentRetryTime() + 1), type,
							this.properties.getRetryOffset());
					// Set right after the update, so an exception from here on only logs and moves
					// to the next row, while an earlier one ends the pass.
					pushed = true;

					if (updatedRows == 0) {
						continue;
					}

					// The counter has already moved, so a blank bean name still uses up one
					// attempt.
					if (CssCommonUtils.isNullOrTrimEmpty(txdo.getServiceBeanName())) {
						LOG.error("重试异常，事务id：" + txdo.getTxid() + "，重试服务对象名为空！");
						continue;
					}

					// A missing bean, or one that does not implement ICssConsistentService, makes
					// getBean throw; this is caught below after pushed is set.
					ICssConsistentService service = CssEnvInfoHolder.get().getContext()
							.getBean(txdo.getServiceBeanName(), ICssConsistentService.class);
					String paramsJson = txdo.getParams();
					Map<String, Object> params = new HashMap<>();
					// Null or blank params give the bean an empty map, never null.
					if (!CssCommonUtils.isNullOrTrimEmpty(paramsJson)) {
						params = CssJsonUtils.toMap(paramsJson, String.class, Object.class);
					}
					LOG.info("事务id：" + txdo.getTxid() + "，服务bean：" + txdo.getServiceBeanName() + ", 重试开始!");
					// This method sets no status after the call; status changes go through
					// updateCssConsistentStatus.
					service.retry(txdo.getTxid(), txdo.getYwid(), params);
					LOG.info("事务id：" + txdo.getTxid() + "，服务bean：" + txdo.getServiceBeanName() + ", 重试无异常!");

				} catch (Exception e) {
					LOG.error(e, "重试异常，事务id：" + txdo.getTxid() + "，服务bean：" + txdo.getServiceBeanName());
					// The row was not pushed forward, so fetching again would return it forever; the
					// next run of the job tries again.
					if (!pushed) {
						return;
					}
				}
			}
		}
	}

	/**
	 * 回滚
	 */
	public void rollback() {
		// Follows the same fetch-one, advance, then call loop as retry, but the counter update
		// carries no type argument.
		while (true) {
			List<CssConsistentTxDO> txList = this.txDao.queryNotCommitRollbackTxList(
					CssEnvInfoHolder.get().getApplicationName(), 0, 1);

			if (txList == null || txList.size() == 0) {
				break;
			}

			for (CssConsistentTxDO txdo : txList) {
				boolean pushed = false;
				try {
					// Uses the rollback offset instead of the retry offset; for example, a row at
					// count 2 is updated to 3 before its bean runs.
					int updatedRows = this.txDao.updateRollbackTime(txdo.getTxid(), txdo.getYwid(),
							txdo.getCurrentRollbackTime(), (txdo.getCurrentRollbackTime() + 1),
							this.properties.getRollbackOffset());
					pushed = true;

					if (updatedRows == 0) {
						continue;
					}

					if (CssCommonUtils.isNullOrTrimEmpty(txdo.getServiceBeanName())) {
						LOG.error("回滚异常，事务id：" + txdo.getTxid() + "，回滚服务对象名为空！");
						continue;
					}

					ICssConsistentService service = CssEnvInfoHolder.get().getContext()
							.getBean(txdo.getServiceBeanName(), ICssConsistentService.class);
					String paramsJson = txdo.getParams();
					Map<String, Object> params = new HashMap<>();
					if (!CssCommonUtils.isNullOrTrimEmpty(paramsJson)) {
						params = CssJsonUtils.toMap(paramsJson, String.class, Object.class);
					}
					LOG.info("事务id：" + txdo.getTxid() + "，服务bean：" + txdo.getServiceBeanName() + ", 回滚开始!");
					service.rollback(txdo.getTxid(), txdo.getYwid(), params);
					LOG.info("事务id：" + txdo.getTxid() + "，服务bean：" + txdo.getServiceBeanName() + ", 回滚无异常!");
				} catch (Exception e) {
					LOG.error(e, "回滚异常，事务id：" + txdo.getTxid() + "，服务bean：" + txdo.getServiceBeanName());
					if (!pushed) {
						return;
					}
				}
			}
		}
	}

	/**
	 * 事务表数据拷贝到历史表
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW, transactionManager = "cssConsistentDsTransactionManager")
	public void copyToLs() {
		// The whole method runs in one new transaction, so every batch of inserts and deletes in
		// this call commits or rolls back together.
		while (true) {
			// Fetches batches of up to 100 rows at offset 0; deleting each batch after copying it
			// is what lets the next query return new rows.
			List<CssConsistentTxDO> txList = this.txDao.queryCommitOrRollbackTxList(
					CssEnvInfoHolder.get().getApplicationName(), 0, 100, this.properties.getCopyOffset());

			if (txList == null || txList.size() == 0) {
				break;
			}

			List<CssConsistentTxLsDO> txlsList = new ArrayList<>();
			List<String> txidList = new ArrayList<>();
			txList.forEach(n -> {
				CssConsistentTxLsDO lsdo = new CssConsistentTxLsDO();
				lsdo.setTxid(n.getTxid());
				lsdo.setYwid(n.getYwid());
				lsdo.setApplicationName(n.getApplicationName());
				lsdo.setServiceBeanName(n.getServiceBeanName());
				lsdo.setStatus(n.getStatus());
				lsdo.setCurrentRetryTime(n.getCurrentRetryTime());
				lsdo.setCurrentRollbackTime(n.getCurrentRollbackTime());
				lsdo.setMaxRetryTime(n.getMaxRetryTime());
				lsdo.setMaxRollbackTime(n.getMaxRollbackTime());
				lsdo.setNextProcessTime(n.getNextProcessTime());
				lsdo.setType(n.getType());
				lsdo.setParams(n.getParams());
				lsdo.setLrrq(n.getLrrq());
				lsdo.setXgrq(n.getXgrq());
				lsdo.setTbsj(LocalDateTime.now());

				txlsList.add(lsdo);
				txidList.add(n.getTxid());
			});

			// The insert comes before the delete; if either throws, the shared transaction undoes
			// both, so no row is lost or duplicated.
			this.txLsDao.insert(txlsList);
			this.txDao.deleteByTxIds(txidList);
		}
	}

}
