/*
 * Base class that gives serializable models copying and conversion helpers. It makes deep copies
 * through Java serialization, copies properties into a new instance of another class with Spring
 * BeanUtils, and builds JSON-based string and map views. When copying fails, the error is logged
 * and null is returned instead of an exception being thrown.
 */
package net.lorlavio.common.web.model;

import com.alibaba.fastjson2.JSON;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import net.lorlavio.common.utils.JSONUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

public class Model implements Serializable {

  private static final Logger LOGGER = LoggerFactory.getLogger(Model.class);

  /**
   * Writes this object to an in-memory byte stream and reads it back. Every reachable field must
   * be Serializable; otherwise an exception is logged and null is returned.
   */
  public Object deepClone() {
    try {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      ObjectOutputStream oo = new ObjectOutputStream(bo);
      oo.writeObject(this);
      ByteArrayInputStream bi = new ByteArrayInputStream(bo.toByteArray());
      ObjectInputStream oi = new ObjectInputStream(bi);
      Object copy = oi.readObject();
      oi.close();
      bi.close();
      oo.close();
      bo.close();
      return copy;
    } catch (Exception e) {
      LOGGER.error("deepClone fail", e);
      return null;
    }
  }

  @Override
  public String toString() {
    return JSONUtils.toString(this);
  }

  public <T> T copyTo(Class<T> clazz) {
    // A null ignore list means every matching property is copied.
    return copyTo(clazz, (String[]) null);
  }

  public <T> T copyTo(Class<T> clazz, String... ignoreFields) {
    T dest = null;
    try {
      // The target class needs an accessible no-argument constructor, or the error is logged and
      // null is returned.
      dest = clazz.getDeclaredConstructor().newInstance();
      // Copies properties whose names match and whose types are assignable, from this object's
      // getters into dest's setters.
      BeanUtils.copyProperties(this, dest, ignoreFields);
    } catch (InstantiationException
             | IllegalAccessException
             | InvocationTargetException
             | NoSuchMethodException e) {
      LOGGER.error("copyTo fail", e);
    }
    return dest;
  }

  public Map<String, Object> toMap() {
    // Round-trips through a JSON string, so the map holds only what fastjson2 serializes, with
    // nested objects turned into JSON objects.
    return JSON.parseObject(JSON.toJSONString(this));
  }

}
