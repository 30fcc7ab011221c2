/*
 * Runnable that takes a monitoring category id from the first element of data, resolves its name,
 * and refreshes the shared insert-table, alarm-info and table-column caches held by Common through
 * ChangeService, then deletes its event record. Null or empty data only deletes the record. The
 * DAO is created for each run and closed in finally.
 */
package com.obretia.server.thread.change;

import com.obretia.server.common.Common;
import com.obretia.server.dao.CommonDao;
import com.obretia.server.service.ChangeService;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * 监测大类变更
 * 
 */
public class ChangeForCheckType implements Runnable {

	private final Logger logger = Logger.getLogger(ChangeForCheckType.class);
	private String[] data = null;
	private Long recordId;

	public ChangeForCheckType(Long recordId, String[] data) {
		this.recordId = recordId;
		this.data = data;
	}

	@Override
	public void run() {
		Thread.currentThread().setName("Monitoring Class Change");
		CommonDao dao = null;
		try {
			dao=new CommonDao();
			ChangeService service = new ChangeService(dao);
			if (data == null || data.length == 0) {
				logger.warn("It is not effective to monitor class change information："
								+(data == null ? null : Arrays.toString(data)));
				if (recordId != null) {
					service.deleteEventRecordByIds(recordId.toString());
				}
				return;
			}
			String idstr=data[0];
			// Only data[0] is read; a non-numeric id throws NumberFormatException, which is logged
			// below while the record is kept.
			long checkTypeId = Long.parseLong(idstr);
			logger.info("更新监测类别ID "+checkTypeId);
			//根据checkTypeId获取checkTypeName
			String obj=service.getCheckTypeNameById(checkTypeId);
			// The name is resolved first because the table and column refreshes key on it, while
			// the alarm refresh keys on the numeric id.
			service.updateCheckTableInfo(Common.getInsertTable(),obj);
			//相关设置和相关告警的更新
			service.updateAlarmInfo(Common.getAlarmInfoMap(), checkTypeId);
			service.updateTableColumnsMap(Common.getTableMap(),obj);

			if (recordId != null) {
				service.deleteEventRecordByIds(recordId.toString());
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
            if(dao != null){
                dao.close();
                dao = null;
            }
        }
	}
}
