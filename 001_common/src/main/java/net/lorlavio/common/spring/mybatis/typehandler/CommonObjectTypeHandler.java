/*
 * Stores an object of type T in a text column as JSON and reads it back with Jackson, as a MyBatis
 * type handler that a subclass fixes to a concrete type. Writing serializes the parameter with a
 * fresh mapper and binds it with setString. All three getNullableResult overloads read the column
 * as a string and pass it to getResult, which parses it into the type that resultTypeReference
 * resolves.
 */
package net.lorlavio.common.spring.mybatis.typehandler;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.lang.reflect.Type;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.springframework.core.ResolvableType;

@SuppressWarnings("serial")
public class CommonObjectTypeHandler<T> extends BaseTypeHandler<T> {

	/**
	 * The type argument that a subclass gives this handler, e.g. Foo for
	 * {@code FooHandler extends CommonObjectTypeHandler<Foo>}, so that getResult can hand Jackson
	 * the target type.
	 */
	protected TypeReference<T> resultTypeReference = new TypeReference<T>() {
		@Override
		public Type getType() {
			// Resolving against getClass() finds T only when a subclass names it in its extends
			// clause; on a direct instance, erasure leaves no type argument to find.
			return ResolvableType.forClass(CommonObjectTypeHandler.class, CommonObjectTypeHandler.this.getClass()).getGeneric(0).getType();
		}
	};

	@Override
	public void setNonNullParameter(PreparedStatement ps, int i, T parameter, JdbcType jdbcType)
			throws SQLException {
		// Serialization failure fails the statement as an SQLException.
		String s = null;
		try {
			if (parameter != null) {
				// A new mapper is built on every call, so the settings below apply only to
				// writing; reading uses a default mapper.
				ObjectMapper mapper = new ObjectMapper();
				mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
				mapper.configure(JsonGenerator.Feature.ESCAPE_NON_ASCII, true);
				// Null properties are left out of the JSON, so on reading they keep whatever value
				// the type's constructor gives them.
				mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
				s = mapper.writeValueAsString(parameter);
			}
		} catch (Exception e) {
			throw new SQLException(e);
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
	 * Null column gives null. Text that Jackson cannot map to the target type throws
	 * IllegalArgumentException.
	 */
	public T getResult(String s) {
		if (s == null) {
			return null;
		}

		try {
			ObjectMapper mapper = new ObjectMapper();
			// The default mapper fails on JSON properties the target type lacks, so such text ends
			// up as the IllegalArgumentException below.
			return mapper.readValue(s, resultTypeReference);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

}
