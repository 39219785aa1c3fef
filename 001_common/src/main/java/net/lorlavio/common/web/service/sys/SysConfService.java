/*
 * Serves configuration records through SysConfDao, caching only the full record list in a shared
 * memory cache under one fixed key. Single lookups by id or key, and the typed getters built on
 * getByKey, go straight to the DAO and skip the cache. The add, remove and set writes go to the
 * DAO without touching the cached list.
 */
package net.lorlavio.common.web.service.sys;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.lorlavio.common.cache.MemoryCache;
import net.lorlavio.common.web.dao.sys.SysConfDao;
import net.lorlavio.common.web.model.sys.SysConf;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("sysConfService")
public class SysConfService {

	@Autowired
	protected SysConfDao sysConfDao;

	@Autowired
	@Qualifier("memoryCacheService")
	private MemoryCache cacheService;

	private static final String CACHE_KEY = "sys_conf_cache_key";

	/**
	 * Lifetime in seconds passed to the cache each time the full list is stored; defaults to 60.
	 */
	private Integer cacheExpireTimeInSeconds = 60;

	public Integer getCacheExpireTimeInSeconds() {
		return cacheExpireTimeInSeconds;
	}

	public void setCacheExpireTimeInSeconds(Integer cacheExpireTimeInSeconds) {
		this.cacheExpireTimeInSeconds = cacheExpireTimeInSeconds;
	}

	public Integer add(SysConf conf) {
		return sysConfDao.add(conf);
	}

	public boolean remove(Integer id) {
		return sysConfDao.remove(id);
	}

	// 设置配置，如果该配置不存在则添加
	public boolean set(SysConf conf) {
		// A null or non-positive id means the caller has no id, so the key decides between insert
		// and update; for example, id 0 with a key already stored takes that row's id and falls
		// through to update.
		if (conf.getId() == null || conf.getId() <= 0) {
			SysConf c = getByKey(conf.getKey());
			if (c == null) {
				sysConfDao.add(conf);
				return true;
			} else {
				conf.setId(c.getId());
			}
		}
		return sysConfDao.update(conf);
	}

	public List<SysConf> getAllConfs() {
		@SuppressWarnings("unchecked")
		List<SysConf> confs = (List<SysConf>) cacheService.get(CACHE_KEY);
		// A null from the cache counts as a miss: every record is reloaded from the DAO and stored
		// again for cacheExpireTimeInSeconds.
		if (confs == null) {
			confs = sysConfDao.getAllConfs();
			cacheService.set(CACHE_KEY, confs, cacheExpireTimeInSeconds);
		}
		return confs;
	}

	public List<SysConf> getAllConfs(String module) {
		List<SysConf> list = getAllConfs();

		List<SysConf> confs = new ArrayList<SysConf>();
		for (int i = 0; i < list.size(); i++) {
			SysConf conf = list.get(i);
			// A null module keeps every record; otherwise modules are compared ignoring case.
			if (module == null || module.equalsIgnoreCase(conf.getModule())) {
				confs.add(conf);
			}
		}

		// When nothing matches, null is returned rather than an empty list, so callers must check
		// for null.
		return confs.size() > 0 ? confs : null;
	}

	public SysConf get(Integer id) {
		SysConf conf = sysConfDao.get(id);
		return conf;
	}

	public SysConf getByKey(String key) {
		SysConf conf = sysConfDao.getByKey(key);
		return conf;
	}

	/**
	 * Each typed getter here returns null when the key is absent and otherwise the conversion done
	 * by SysConf.
	 */
	public Object getValue(String key) {
		SysConf conf = getByKey(key);
		if (conf == null) {
			return null;
		} else {
			return conf.getTypedValue();
		}

	}

	@SuppressWarnings("rawtypes")
	public Map getMapValue(String key) {
		SysConf conf = getByKey(key);
		if (conf == null) {
			return null;
		} else {
			return conf.getMapValue();
		}
	}

	@SuppressWarnings("rawtypes")
	public List getListValue(String key) {
		SysConf conf = getByKey(key);
		if (conf == null) {
			return null;
		} else {
			return conf.getListValue();
		}
	}

	public Long getLongValue(String key) {
		SysConf conf = getByKey(key);
		if (conf == null) {
			return null;
		} else {
			return conf.getLongValue();
		}
	}

	public Integer getIntegerValue(String key) {
		SysConf conf = getByKey(key);
		if (conf == null) {
			return null;
		} else {
			return conf.getIntegerValue();
		}
	}

	public Float getFloatValue(String key) {
		SysConf conf = getByKey(key);
		if (conf == null) {
			return null;
		} else {
			return conf.getFloatValue();
		}
	}

}
