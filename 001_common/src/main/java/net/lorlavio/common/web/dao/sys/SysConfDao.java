/*
 * Repository contract for configuration records keyed by Integer id, also looked up by their
 * string key; add returns an Integer.
 */
package net.lorlavio.common.web.dao.sys;

import java.util.List;

import net.lorlavio.common.web.model.sys.SysConf;

import org.springframework.stereotype.Repository;

@Repository
public interface SysConfDao {
    public Integer add(SysConf conf);

    public boolean remove(Integer id);

    public boolean update(SysConf conf);

    public List<SysConf> getAllConfs();

    public SysConf get(Integer id);

    public SysConf getByKey(String key);

}
