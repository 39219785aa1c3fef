/*
 * Stores a List of numbers as comma-joined text and reads it back as a List<Long>. It is declared
 * for ARRAY columns, but values travel through setString and getString. Both directions print
 * failures instead of throwing, and a failed read gives null.
 */
package net.lorlavio.common.spring.mybatis.typehandler;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.MappedJdbcTypes;
import org.apache.ibatis.type.MappedTypes;

@MappedJdbcTypes(JdbcType.ARRAY)
@MappedTypes(List.class)
public class LongArrayTypeHandler extends BaseTypeHandler<Object> {

	@Override
	public void setNonNullParameter(PreparedStatement ps, int i, Object parameter, JdbcType jdbcType)
			throws SQLException {
		String s = null;
		try {
			// A parameter that is not a List binds SQL NULL.
			if (parameter != null && parameter instanceof List) {
				StringBuffer sb = new StringBuffer();
				@SuppressWarnings("rawtypes")
				List list = (List) parameter;
				String sep = ",";
				for (int j = 0, n = list.size(); j < n; j++) {
					// String.valueOf turns a null element into the text "null", which fails
					// Long.parseLong on reading, so the whole value then reads back as null.
					String element = String.valueOf(list.get(j));	

					if (j > 0) {
						sb.append(sep);
					}
					sb.append(element);
				}
				// An empty list binds SQL NULL rather than an empty string.
				if (sb.length() > 0) {
					s = sb.toString();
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
			// Splits on a single ASCII or full-width comma or semicolon with any whitespace
			// around it, or on a run of whitespace. For example "1;2 3" or "1, 2,3" gives [1, 2, 3].
			String[] tokens = s.trim().split("\\s*[,;，；]\\s*|\\s+");
			List<Long> values = new ArrayList<>();
			for (String token : tokens) {
				// A single token that is not a whole number in long range, such as "1.5", makes
				// the whole result null.
				values.add(Long.parseLong(token));
			}
			return values;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

}
