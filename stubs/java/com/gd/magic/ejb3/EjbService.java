// Stand-in for the host framework's (com.gd.magic.ejb3) entity store, written from the project's
// callers: entities kept in memory, and only the JPQL shapes the project uses:
//   select o from E [as] o [where c [and c]] [order by o.f [desc]]
//   delete from E [[as] o] where c        with c one of  [o.]f = ?   [o.]f < ?   [o.]f is null
package com.gd.magic.ejb3;

import com.gd.magic.Entity;
import com.gd.magic.MagicException;
import com.gd.magic.util.ReflectUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EjbService {

	private static final Pattern SELECT = Pattern.compile("select\\s+\\w+\\s+from\\s+([\\w.]+)"
			+ "(?:\\s+(?:as\\s+)?(?!where\\b|order\\b)\\w+)?(?:\\s+where\\s+(.+?))?"
			+ "(?:\\s+order\\s+by\\s+(?:\\w+\\.)?(\\w+)(\\s+desc)?)?", Pattern.CASE_INSENSITIVE);

	private static final Pattern DELETE = Pattern.compile("delete\\s+from\\s+([\\w.]+)"
			+ "(?:\\s+(?:as\\s+)?(?!where\\b)\\w+)?\\s+where\\s+(.+?)", Pattern.CASE_INSENSITIVE);

	private static final Pattern CONDITION = Pattern.compile("(?:\\w+\\.)?(\\w+)\\s*(=\\s*\\?|<\\s*\\?|is\\s+null)",
			Pattern.CASE_INSENSITIVE);

	private final Map<Class<?>, Map<Object, Object>> tables = new LinkedHashMap<Class<?>, Map<Object, Object>>();

	private long lastId;

	public synchronized <T> T load(Class<T> type, Object id) {
		return type.cast(table(type).get(key(id)));
	}

	/** Loads by entity name, the class's full or simple name. */
	public synchronized Object load(String entityName, Object id) {
		Class<?> type = entityClass(entityName);
		return type == null ? null : table(type).get(key(id));
	}

	public synchronized <T> T loadByField(Class<T> type, String field, Object value) {
		for (Object entity : table(type).values()) {
			if (same(ReflectUtil.getPropValue(entity, field), value)) {
				return type.cast(entity);
			}
		}
		return null;
	}

	/** The first entity the select statement finds, or null. */
	public synchronized Object loadByStmt(String stmt, Object[] params) {
		List<Object> found = select(stmt, params);
		return found.isEmpty() ? null : found.get(0);
	}

	public synchronized List<Object> find(String stmt) {
		return select(stmt, null);
	}

	/** Runs a delete statement; the count of entities deleted. */
	public synchronized long execute(String stmt, Object[] params) {
		Matcher m = DELETE.matcher(stmt.trim());
		if (!m.matches()) {
			throw new MagicException("unsupported statement : " + stmt);
		}
		Class<?> type = entityClass(m.group(1));
		List<Object> found = type == null ? new ArrayList<Object>() : filter(type, m.group(2), params);
		removeAll(type, found);
		return found.size();
	}

	/** Deletes the entities a select statement finds. */
	public synchronized void remove(String stmt, Object[] params) {
		Matcher m = match(stmt);
		removeAll(entityClass(m.group(1)), select(stmt, params));
	}

	public synchronized void merge(Object entity) {
		persistOrMerge(entity);
	}

	/** Saves an entity, giving it the next id when it has none. */
	public synchronized void persistOrMerge(Object entity) {
		Map<Object, Object> table = table(entity.getClass());
		Object id = ReflectUtil.getPropValue(entity, "id");
		if (id == null) {
			id = ++lastId;
			ReflectUtil.setPropValue(entity, "id", id);
		}
		if (entity instanceof Entity) {
			((Entity) entity).preUpdate(!table.containsKey(key(id)));
		}
		table.put(key(id), entity);
	}

	/** The store with a transaction; this in-memory store applies each call at once. */
	public EjbService getTx() {
		return this;
	}

	private List<Object> select(String stmt, Object[] params) {
		Matcher m = match(stmt);
		Class<?> type = entityClass(m.group(1));
		if (type == null) {
			return new ArrayList<Object>();
		}
		List<Object> found = filter(type, m.group(2), params);
		final String order = m.group(3);
		if (order != null) {
			Comparator<Object> comparator = (a, b) -> compare(ReflectUtil.getPropValue(a, order),
					ReflectUtil.getPropValue(b, order));
			Collections.sort(found, m.group(4) != null ? comparator.reversed() : comparator);
		}
		return found;
	}

	private static Matcher match(String stmt) {
		Matcher m = SELECT.matcher(stmt.trim());
		if (!m.matches()) {
			throw new MagicException("unsupported statement : " + stmt);
		}
		return m;
	}

	private List<Object> filter(Class<?> type, String where, Object[] params) {
		List<Object> found = new ArrayList<Object>();
		String[] conditions = where == null ? new String[0] : where.trim().split("(?i)\\s+and\\s+");
		for (Object entity : table(type).values()) {
			boolean ok = true;
			int param = 0;
			for (String condition : conditions) {
				Matcher c = CONDITION.matcher(condition.trim());
				if (!c.matches()) {
					throw new MagicException("unsupported condition : " + condition);
				}
				Object value = ReflectUtil.getPropValue(entity, c.group(1));
				String op = c.group(2);
				if (op.startsWith("=")) {
					ok &= same(value, params[param++]);
				} else if (op.startsWith("<")) {
					ok &= value != null && compare(value, params[param++]) < 0;
				} else {
					ok &= value == null;
				}
			}
			if (ok) {
				found.add(entity);
			}
		}
		return found;
	}

	private void removeAll(Class<?> type, List<Object> entities) {
		for (Object entity : entities) {
			table(type).remove(key(ReflectUtil.getPropValue(entity, "id")));
		}
	}

	private Map<Object, Object> table(Class<?> type) {
		Map<Object, Object> table = tables.get(type);
		if (table == null) {
			table = new LinkedHashMap<Object, Object>();
			tables.put(type, table);
		}
		return table;
	}

	private Class<?> entityClass(String name) {
		for (Class<?> type : tables.keySet()) {
			if (type.getName().equals(name) || type.getSimpleName().equals(name)) {
				return type;
			}
		}
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private static Object key(Object id) {
		return id instanceof Number ? Long.valueOf(((Number) id).longValue()) : id;
	}

	private static boolean same(Object a, Object b) {
		return a == null ? b == null : key(a).equals(key(b));
	}

	@SuppressWarnings("unchecked")
	private static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		return ((Comparable<Object>) a).compareTo(b);
	}
}
