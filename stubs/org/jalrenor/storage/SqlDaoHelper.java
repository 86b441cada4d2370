/*
 * Stand-in for the storage library's SqlDaoHelper: common queries on one table, mapping rows with a
 * row mapper. Long value lists are split so that no statement exceeds the platform's limits.
 */
package org.jalrenor.storage;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;

public class SqlDaoHelper<T> {

    /**
     * Reads one row; the result set is already positioned on it.
     */
    @FunctionalInterface
    public interface RowMapper<T> {
        T map(ResultSet resultSet) throws SQLException;
    }

    private final JdbcHelper jdbcHelper;
    private final String tableName;
    private final RowMapper<T> rowMapper;
    private final int batchSize;

    /**
     * @param batchSize the most rows per insert batch and values per IN list; Oracle allows at most
     *                  1000 IN values and SQL Server 2100 parameters, so those cap it
     */
    public SqlDaoHelper(JdbcHelper jdbcHelper, DbType dbType, String tableName, RowMapper<T> rowMapper, int batchSize) {
        this.jdbcHelper = jdbcHelper;
        this.tableName = tableName;
        this.rowMapper = rowMapper;
        this.batchSize = switch (dbType) {
            case ORACLE -> Math.min(batchSize, 1000);
            case MSSQL -> Math.min(batchSize, 2000);
            default -> batchSize;
        };
    }

    public List<T> findAllByQuery(String sql, Object... params) throws SQLException {
        List<T> result = new ArrayList<>();
        try (ResultSet resultSet = jdbcHelper.executeSelect(sql, params)) {
            while (resultSet.next()) {
                result.add(rowMapper.map(resultSet));
            }
        }
        return result;
    }

    public List<T> getAll() throws SQLException {
        return findAllByQuery("SELECT * FROM " + tableName);
    }

    /**
     * Runs "SELECT columns FROM fromAndField IN (...)" over the values, batch by batch, e.g. with
     * fromAndField "t WHERE c".
     */
    public List<T> findByFieldWithPagination(String columns, String fromAndField, Collection<?> values)
            throws SQLException {
        List<T> result = new ArrayList<>();
        for (List<Object> batch : batches(new ArrayList<Object>(values), batchSize)) {
            result.addAll(findAllByQuery(String.format("SELECT %s FROM %s IN (%s)", columns, fromAndField,
                    placeholders(batch.size())), batch.toArray()));
        }
        return result;
    }

    /**
     * Inserts the items in batches.
     *
     * @param tableAndColumns e.g. "t (a, b)"
     * @param columnCount     the number of values valuesProvider gives per item
     * @return the rows inserted
     */
    @SafeVarargs
    public final int paginationCreate(String tableAndColumns, int columnCount, Function<T, Stream<Object>> valuesProvider,
                                      T... items) throws SQLException {
        String sql = String.format("INSERT INTO %s VALUES (%s)", tableAndColumns, placeholders(columnCount));
        int created = 0;
        for (List<T> batch : batches(Arrays.asList(items), batchSize)) {
            created += jdbcHelper.executeBatch(sql, batch.stream().map(item -> valuesProvider.apply(item).toArray()).toList());
        }
        return created;
    }

    /**
     * Deletes the rows whose column holds one of the values (mapped by valueMapper) and that match
     * every condition, in batches.
     *
     * @return the rows deleted
     */
    public int paginationDelete(String column, List<? extends Pair<String, ?>> conditions,
                                Function<Object, ?> valueMapper, Object... values) throws SQLException {
        String where = conditions.stream().map(c -> c.getLeft() + " = ? AND ").collect(Collectors.joining());
        int deleted = 0;
        for (List<Object> batch : batches(Arrays.asList(values), batchSize - conditions.size())) {
            List<Object> params = new ArrayList<>();
            conditions.forEach(c -> params.add(c.getRight()));
            batch.forEach(value -> params.add(valueMapper.apply(value)));
            deleted += jdbcHelper.executeUpdate(String.format("DELETE FROM %s WHERE %s%s IN (%s)", tableName, where,
                    column, placeholders(batch.size())), params.toArray());
        }
        return deleted;
    }

    /**
     * Deletes the rows that match every column and value pair.
     */
    public int deleteByProperties(List<? extends Pair<String, ?>> properties) throws SQLException {
        String where = properties.stream().map(p -> p.getLeft() + " = ?").collect(Collectors.joining(" AND "));
        return jdbcHelper.executeUpdate(String.format("DELETE FROM %s WHERE %s", tableName, where),
                properties.stream().map(Pair::getRight).toArray());
    }

    public int deleteByProperty(String column, Object value) throws SQLException {
        return deleteByProperties(List.of(Pair.of(column, value)));
    }

    public int deleteAll() throws SQLException {
        return jdbcHelper.executeUpdate("DELETE FROM " + tableName);
    }

    public int executeUpdate(String sql, Object... params) throws SQLException {
        return jdbcHelper.executeUpdate(sql, params);
    }

    private static String placeholders(int count) {
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    private static <V> List<List<V>> batches(List<V> values, int size) {
        List<List<V>> batches = new ArrayList<>();
        for (int from = 0; from < values.size(); from += size) {
            batches.add(values.subList(from, Math.min(from + size, values.size())));
        }
        return batches;
    }
}
