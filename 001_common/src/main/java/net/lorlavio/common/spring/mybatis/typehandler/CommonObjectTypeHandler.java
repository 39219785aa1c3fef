package net.lorlavio.common.spring.mybatis.typehandler;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

@SuppressWarnings("serial")
public class CommonObjectTypeHandler<T> extends BaseTypeHandler<T> {

	/**
	 * Captures the handler's type argument so that getResult can hand Jackson a generic target
	 * type.
	 */
	protected TypeReference<T> resultTypeReference = new TypeReference<T>() {};

	@Override
	public void setNonNullParameter(PreparedStatement ps, int i, T parameter, JdbcType jdbcType)
			throws SQLException {
		// Stays null when serialization fails, so the column is written as SQL NULL rather than
		// the statement failing.
		String s = null;
		try {
			if (parameter != null) {
				ObjectMapper mapper = new ObjectMapper();
				// Stored text is indented, uses only ASCII escapes for non-ASCII characters, and
				// leaves out null fields. Reading it back with a default mapper still parses it.
				mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
				mapper.configure(JsonGenerator.Feature.ESCAPE_NON_ASCII, true);
				mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
				s = mapper.writeValueAsString(parameter);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ps.setString(i, s);
	}

	@Override
	public T getNullableResult(ResultSet rs, String columnName) throws SQLException {
		String s = rs.getString(columnName);
		return getResult(s);
	}

	@Override
	public T getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
		String s = rs.getString(columnIndex);
		return getResult(s);
	}

	@Override
	public T getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
		String s = cs.getString(columnIndex);
		return getResult(s);
	}

	/**
	 * Null column gives null. Text that Jackson cannot map to the target type is printed and also
	 * gives null, so callers cannot tell a parse error from an empty column.
	 */
	public T getResult(String s) {
		if (s == null) {
			return null;
		}

		try {
			ObjectMapper mapper = new ObjectMapper();
			T obj = null;
			obj = mapper.readValue(s, resultTypeReference);
			return obj;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

}
