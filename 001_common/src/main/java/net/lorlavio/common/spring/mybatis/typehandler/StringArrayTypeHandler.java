package net.lorlavio.common.spring.mybatis.typehandler;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import net.lorlavio.common.utils.JSONUtils;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.MappedJdbcTypes;
import org.apache.ibatis.type.MappedTypes;

/**
 * Values travel as text through setString/getString, not as a JDBC array object: written as a JSON
 * array of strings, read from that or from delimited text. Empty lists are stored as SQL NULL.
 */
@MappedJdbcTypes(JdbcType.ARRAY)
@MappedTypes(List.class)
public class StringArrayTypeHandler extends BaseTypeHandler<Object> {

	@Override
	public void setNonNullParameter(PreparedStatement ps, int i, Object parameter, JdbcType jdbcType)
			throws SQLException {
		String s = null;
		try {
			// Elements are written as JSON strings after String.valueOf and joined with ",", so a
			// null element is stored as the text "null".
			if (parameter != null && parameter instanceof List) {
				StringBuffer sb = new StringBuffer();
				@SuppressWarnings("rawtypes")
				List list = (List) parameter;
				String sep = ",";
				for (int j = 0, n = list.size(); j < n; j++) {
					String element = JSONUtils.toString(String.valueOf(list.get(j)));
					
					if (j > 0) {
						sb.append(sep);
					}
					sb.append(element);
				}
				if (sb.length() > 0) {
					s = "[" + sb + "]";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ps.setString(i, s);
	}

	@Override
	public Object getNullableResult(ResultSet rs, String columnName) throws SQLException {
		String s = rs.getString(columnName);
		return getResult(s);
	}

	@Override
	public Object getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
		String s = rs.getString(columnIndex);
		return getResult(s);
	}

	@Override
	public Object getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
		String s = cs.getString(columnIndex);
		return getResult(s);
	}

	public Object getResult(String s) {
		if (s == null || s.trim().length() == 0) {
			return null;
		}

		try {
			// A JSON array keeps each element whole, separators included
			if (s.trim().startsWith("[")) {
				return JSONUtils.parse(s.trim(), List.class);
			}
			// Same separators as LongArrayTypeHandler: a single ASCII or full-width comma or
			// semicolon with any whitespace around it, or a run of whitespace. Tokens are kept as
			// strings and not trimmed further.
			String[] tokens = s.trim().split("\\s*[,;，；]\\s*|\\s+");
			return Arrays.asList(tokens);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

}
