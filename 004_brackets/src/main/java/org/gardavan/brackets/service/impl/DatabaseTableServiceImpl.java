/*
 * Exposes table, view, schema, index, key and SQL-translation operations on configured database
 * sources, each keyed by a stored source id and an object url. A typical call looks up the source
 * record through the repository, opens a live connection through the source manager, splits the
 * url into catalog, schema and table with DataSourceUtils.encodeUrl, runs one operation, and
 * closes the source in a finally block. The updateTable path is the exception: it compares the
 * requested table definition with the live table and, instead of running DDL itself, publishes
 * add, drop and alter events for columns, indexes, primary key and foreign keys, which listeners
 * carry out. No state is kept between calls apart from the three injected collaborators.
 */
package org.gardavan.brackets.service.impl;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.db.ManageableDbSource;
import org.gardavan.brackets.domain.BracketSource;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataSource;
import org.gardavan.brackets.dto.BracketDataTableDto;
import org.gardavan.brackets.dto.ColumnSequenceDto;
import org.gardavan.brackets.dto.DataObjectDto;
import org.gardavan.brackets.dto.ForeignKeyDto;
import org.gardavan.brackets.dto.IndexDto;
import org.gardavan.brackets.entity.IndexEntity;
import org.gardavan.brackets.entity.PrimaryKeyEntity;
import org.gardavan.brackets.entity.RestraintEntity;
import org.gardavan.brackets.event.AddColumnEvent;
import org.gardavan.brackets.event.AddForeignKeyEvent;
import org.gardavan.brackets.event.AddIndexEvent;
import org.gardavan.brackets.event.AddPrimaryKeyEvent;
import org.gardavan.brackets.event.AlterColumnEvent;
import org.gardavan.brackets.event.DropColumnEvent;
import org.gardavan.brackets.event.DropForeignKeyEvent;
import org.gardavan.brackets.event.DropIndexEvent;
import org.gardavan.brackets.event.DropPrimaryKeyEvent;
import org.gardavan.brackets.exception.BracketException;
import org.gardavan.brackets.repository.BracketSourceRepository;
import org.gardavan.brackets.service.DataTableService;
import org.gardavan.brackets.utils.BracketColumnSetMetadataUtils;
import org.gardavan.brackets.utils.DataSourceObject;
import org.gardavan.brackets.utils.DataSourceUtils;
import org.gardavan.brackets.utils.DownloadUtils;
import org.gardavan.datax.sd.ColumnSequence;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.SelectorDefinition;
import org.gardavan.moql.parser.MoqlParser;
import org.gardavan.moql.sql.SqlDialectType;
import org.gardavan.moql.translator.MoqlTranslator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * @Description 数据库表相关操作服务类
 */
@Service("databaseTableService")
public class DatabaseTableServiceImpl implements DataTableService {

    /**
     * Resolves a datasource id to its stored BracketSource record; nearly every operation begins
     * with findById on it.
     */
    @Autowired
    BracketSourceRepository bracketSourceRepository;

    /**
     * Turns a stored BracketSource into a live DataSource; most methods cast the result to
     * ManageableDbSource to reach DDL and metadata calls.
     */
    @Autowired
    DatabaseSourceManager databaseSourceManager;

    /**
     * Spring event publisher used by the diff logic in updateTable and by updateTableColumn to
     * hand schema changes to event listeners instead of calling the source directly.
     */
    @Autowired
    ApplicationEventPublisher publisher;

    /**
     * Creates a table from the given column set in the catalog and schema named by url. Unlike
     * most methods here it has no presence check: an unknown id yields null from orElse, and that
     * null is passed straight to openSource.
     */
    @Override
    public void createTable(String datasourceId, String url,
            BracketColumnSetMetadata bracketColumnSetMetadata)
            throws IOException, BracketException {

        BracketSource bracketSource = bracketSourceRepository
                .findById(datasourceId).orElse(null);
        // Held outside the try so the finally block can see it; it stays null if openSource or the
        // cast throws, and then nothing is closed.
        ManageableDbSource dataSource = null;
        try {
            // The cast is needed because table, schema, index and key management calls exist on
            // ManageableDbSource rather than on the plain DataSource returned by the manager.
            dataSource = (ManageableDbSource) databaseSourceManager
                    .openSource(bracketSource);
            // encodeUrl uses the source name and type together with the url to produce the
            // catalog, schema and table parts that the later calls take as separate arguments.
            DataSourceObject dataSourceObject = DataSourceUtils
                    .encodeUrl(dataSource.getName(), dataSource.getType(), url);
            // Only catalog and schema come from the url here; the new table's name is carried
            // inside bracketColumnSetMetadata.
            dataSource.createTable(dataSourceObject.getCatalog(),
                    dataSourceObject.getSchema(), bracketColumnSetMetadata);
        } finally {
            // Closing in finally releases the source whether createTable succeeds or throws.
            if (null != dataSource) {
                dataSource.close();
            }
        }
    }

    /**
     * Creates a schema at the catalog and schema named by url, taking the owner from properties;
     * does nothing when the id is not found.
     */
    @Override
    public void createSchema(String datasourceId, String url,
            Map<String, String> properties) throws IOException {
        Optional<BracketSource> optional = bracketSourceRepository
                .findById(datasourceId);
        ManageableDbSource dataSource = null;
        if (optional.isPresent()) {
            try {
                dataSource = (ManageableDbSource) databaseSourceManager
                        .openSource(optional.get());
                DataSourceObject dataSourceObject = DataSourceUtils
                        .encodeUrl(dataSource.getName(), dataSource.getType(),
                                url);
                // Map.get gives null when the "owner" key is absent, and that null is passed on to
                // createSchema unchanged.
                String owner = properties.get("owner");
                dataSource.createSchema(dataSourceObject.getCatalog(),
                        dataSourceObject.getSchema(), owner);
            } finally {
                if (null != dataSource) {
                    dataSource.close();
                }
            }
        }
    }

    /**
     * Drops the schema named by url from its catalog; an unknown id makes the method a no-op.
     */
    @Override
    public void dropSchema(String datasourceId, String url) throws IOException {
        Optional<BracketSource> optional = bracketSourceRepository
                .findById(datasourceId);
        ManageableDbSource dataSource = null;
        if (optional.isPresent()) {
            try {
                dataSource = (ManageableDbSource) databaseSourceManager
                        .openSource(optional.get());
                DataSourceObject dataSourceObject = DataSourceUtils
                        .encodeUrl(dataSource.getName(), dataSource.getType(),
                                url);
                dataSource.dropSchema(dataSourceObject.getCatalog(),
                        dataSourceObject.getSchema());
            } finally {
                if (null != dataSource) {
                    dataSource.close();
                }
            }
        }
    }

    /**
     * Brings an existing table in line with the requested definition by diffing it against the
     * live table. Rather than altering directly, each helper publishes events, and the source is
     * closed in finally once all four helpers return.
     */
    @Override
    public void updateTable(String datasourceId, String url,
            BracketDataTableDto table)
            throws IOException, BracketException {
        Optional<BracketSource> optional = bracketSourceRepository
                .findById(datasourceId);
        ManageableDbSource dataSource = null;
        if (optional.isPresent()) {
            try {
                dataSource = (ManageableDbSource) databaseSourceManager
                        .openSource(optional.get());
                // The table name read here is discarded; the live-table lookup in modifyColumns
                // takes its name from the converted column set instead.
                table.getColumnSetMetadata().getName();
                // Four diff steps follow in this order, all against the same catalog, schema and
                // table parts: columns, indexes, primary key, then foreign keys; each reads the
                // current state from the open source before publishing its events.
                DataSourceObject dataSourceObject = DataSourceUtils
                        .encodeUrl(dataSource.getName(), dataSource.getType(),
                                url);
                //字段和字段类型
                modifyColumns(dataSource, dataSourceObject.getCatalog(),
                        dataSourceObject.getSchema(),
                        dataSourceObject.getTableName(),
                        BracketColumnSetMetadataUtils
                                .toBracketColumnSetMetadata(
                                        table.getColumnSetMetadata()));
                //索引
                modifyIndex(dataSource, dataSourceObject.getCatalog(),
                        dataSourceObject.getSchema(),
                        dataSourceObject.getTableName(), table.getIndex());
                //主键
                modifyPrimaryKey(dataSource, dataSourceObject.getCatalog(),
                        dataSourceObject.getSchema(),
                        dataSourceObject.getTableName(),
                        table.getPrimaryKey());
                //外键
                modifyForeignKey(dataSource, dataSourceObject.getCatalog(),
                        dataSourceObject.getSchema(),
                        dataSourceObject.getTableName(),
                        table.getForeignKey());
            } finally {
                // Closes the source after every diff event has been published, including when a
                // helper throws.
                if (null != dataSource) {
                    dataSource.close();
                }
            }
        }
    }

    /**
     * @param dataSource
     *            数据源
     * @param novaTable
     *            需要改成的表
     */
    private void modifyColumns(ManageableDbSource dataSource, String catalog,
            String schema, String tableName,
            BracketColumnSetMetadata novaTable) throws BracketException {

        // 原始表
        BracketColumnSetMetadata originalTable = dataSource
                .getTable(catalog, schema, novaTable.getName());
        //原始字段和类型
        List<BracketColumnMetadata> originalColumns = originalTable
                .getColumns();
        // originalColumns come from the live table looked up by novaTable's own name, while
        // tableName from the url is what goes into the published events; originalList keeps the
        // database's casing.
        List<String> originalList = originalColumns.stream()
                .map(GeneralColumnMetadata::getName)
                .collect(Collectors.toList());
        //修改后所有信息
        List<BracketColumnMetadata> novaColumns = novaTable.getColumns();
        //修改后表字段
        List<String> novaList = novaColumns.stream()
                .map(GeneralColumnMetadata::getName)
                .collect(Collectors.toList());
        //为了忽略大小写
        for (int i = 0; i < novaList.size(); i++) {
            // Only the requested names are upper-cased, with Locale.ROOT so the result does not
            // depend on the server locale; the membership tests below compensate by checking both
            // the raw and the upper-cased form.
            novaList.set(i, novaList.get(i).toUpperCase(Locale.ROOT));
        }

        // 如果新增字段在原始字段中不存在，就添加
        List<BracketColumnMetadata> addColumns = new ArrayList<>();
        // A requested column counts as new when neither its upper-cased nor its raw name appears
        // among the live names; for example live "AGE" and requested "age" gives "AGE", which is
        // found, so no add is produced.
        for (BracketColumnMetadata novaColumn : novaColumns) {
            if (!originalList
                    .contains(novaColumn.getName().toUpperCase(Locale.ROOT))
                    && !originalList.contains(novaColumn.getName())) {
                addColumns.add(novaColumn);
            }
        }
        // All new columns go out in one AddColumnEvent whose column set is named after the url's
        // table, so one event covers every addition.
        if (!addColumns.isEmpty()) {
            // 用新增字段构造表结构，再发布添加字段事件
            BracketColumnSetMetadata addColumnsSet = new BracketColumnSetMetadata(
                    tableName);
            addColumnsSet.setColumns(addColumns);
            publisher.publishEvent(new AddColumnEvent(dataSource, catalog,
                    schema, addColumnsSet));
        }

        // 如果原始字段在新增字段中不存在，就删除
        List<String> dropColumns = new ArrayList<>();
        // A live column is dropped when neither its own name nor its upper-cased name is in the
        // upper-cased requested list; live "age" against requested "Age" gives "AGE" on both sides
        // and is kept.
        for (String originalColumn : originalList) {
            if (!novaList.contains(originalColumn)
                    && !novaList.contains(originalColumn.toUpperCase(Locale.ROOT))) {
                dropColumns.add(originalColumn);
            }
        }
        // Drops are batched into a single DropColumnEvent carrying the list of live column names.
        if (!dropColumns.isEmpty()) {
            publisher.publishEvent(new DropColumnEvent(dataSource, catalog,
                    schema, tableName, dropColumns));
        }

        //修改字段的类型
        List<BracketColumnMetadata> alterColumns = new ArrayList<>();
        // Nested scan pairing every live column with every requested column of the same name
        // ignoring case; cost grows with the product of both column counts.
        for (BracketColumnMetadata originalColumn : originalColumns) {
            for (BracketColumnMetadata novaColumn : novaColumns) {
                // A pair is altered when the types differ ignoring case, or precision, scale,
                // nullability or default differ; Objects.equals lets a null default on both sides
                // count as equal. For example live varchar precision 50 against requested VARCHAR
                // precision 100 matches on type but differs on precision, so the column is
                // altered.
                if (originalColumn.getName().equalsIgnoreCase(novaColumn.getName())
                        && (!originalColumn.getOriginalType()
                                .toLowerCase(Locale.ROOT)
                                .equals(novaColumn.getOriginalType()
                                        .toLowerCase(Locale.ROOT))
                                || originalColumn.getPrecision() != novaColumn
                                        .getPrecision()
                                || originalColumn.getScale() != novaColumn
                                        .getScale()
                                || !Objects.equals(originalColumn.getDefaultValue(),
                                        novaColumn.getDefaultValue())
                                || originalColumn
                                        .isNullable() != novaColumn
                                                .isNullable())) {
                    // The requested column is collected, so the alter event carries the target
                    // definition rather than the current one.
                    alterColumns.add(novaColumn);
                }
            }
        }
        // Alter events are published after add and drop events, so listeners receive the three
        // kinds in the order add, drop, alter.
        if (!alterColumns.isEmpty()) {
            publisher.publishEvent(new AlterColumnEvent(dataSource, catalog,
                    schema, tableName, alterColumns));
        }

    }

    /**
     * Diffs the live indexes against the requested ones by name: new names are added, missing
     * names dropped, and same-named indexes whose type or method changed are recreated. The column
     * list of an index is not compared.
     */
    private void modifyIndex(ManageableDbSource dataSource, String catalog,
            String schema, String tableName, List<IndexDto> novaIndexes)
            throws BracketException {

        // Reads the current indexes through the private overload while the caller's source is
        // still open.
        List<IndexDto> originalIndexes = showIndex(dataSource, catalog, schema,
                tableName);
        List<String> originalList = originalIndexes.stream().map(IndexDto::getName)
                .collect(Collectors.toList());
        List<String> novaList = novaIndexes.stream().map(IndexDto::getName)
                .collect(Collectors.toList());

        for (IndexDto novaIndex : novaIndexes) {
            // Indexes whose names start with SYS_ are never added, dropped or recreated by this
            // diff.
            if (novaIndex.getName().startsWith("SYS_")) {
                continue;
            }
            // The presence checks in this loop and the next use List.contains, so names must match
            // exactly including case.
            if (!originalList.contains(novaIndex.getName())) {
                publisher.publishEvent(new AddIndexEvent(dataSource, catalog,
                        schema, tableName, novaIndex.getType(),
                        novaIndex.getMethod(), novaIndex.getName(), novaIndex.getField()));
            }
        }
        // Each live non-SYS_ index with no requested index of exactly the same name gets its own
        // DropIndexEvent.
        for (String indexName : originalList) {
            if (indexName.startsWith("SYS_")) {
                continue;
            }
            if (!novaList.contains(indexName)) {
                publisher.publishEvent(new DropIndexEvent(dataSource, catalog, schema, tableName, indexName));
            }
        }
        // Recreation compares names ignoring case, unlike the exact-match loops above; a pair
        // whose type or method differs ignoring case produces a drop followed by an add.
        for (IndexDto originalIndex : originalIndexes) {
            for (IndexDto novaIndex : novaIndexes) {
                if (novaIndex.getName().startsWith("SYS_")) {
                    continue;
                }
                if (originalIndex.getName()
                        .equalsIgnoreCase(novaIndex.getName())
                        && (!originalIndex.getType()
                                .equalsIgnoreCase(novaIndex.getType())
                                || !originalIndex.getMethod()
                                        .equalsIgnoreCase(novaIndex.getMethod()))) {
                    // The drop is published before the add because both events use the same index
                    // name, and listeners receive them in that order.
                    publisher.publishEvent(new DropIndexEvent(dataSource, catalog, schema, tableName,
                            originalIndex.getName()));
                    publisher.publishEvent(new AddIndexEvent(dataSource, catalog,
                            schema, tableName, novaIndex.getType(),
                            novaIndex.getMethod(), novaIndex.getName(), novaIndex.getField()));
                }
            }
        }
    }

    /**
     * Diffs the live primary key against the requested one. Three cases act: no live key and a
     * non-empty request adds it; a live key and a different request drops it and, if the request
     * is non-empty, adds the new one. A null request never changes anything.
     */
    private void modifyPrimaryKey(ManageableDbSource dataSource,
            String catalog, String schema, String tableName,
            ColumnSequenceDto novaPrimaryKey) throws BracketException, IOException {

        // showPrimaryKey returns null both when there is no key and when the key has no columns,
        // so old == null covers both.
        ColumnSequence old = showPrimaryKey(dataSource, catalog, schema,
                tableName);
        // Example: a table without a key and a request of [id] publishes a single
        // AddPrimaryKeyEvent for [id].
        if (old == null && novaPrimaryKey != null && novaPrimaryKey
                .getColumnNames().size() > 0) {
            publisher.publishEvent(new AddPrimaryKeyEvent(dataSource, catalog,
                    schema, tableName, novaPrimaryKey.getColumnNames()));
        }
        if (old != null && novaPrimaryKey != null) {
            // Wraps the live key in the same DTO type as the request so both column lists can be
            // compared side by side.
            ColumnSequenceDto originalPrimaryKey = new ColumnSequenceDto();
            originalPrimaryKey.setName(old.getName());
            originalPrimaryKey.setColumnNames(old.getColumnNames());
            // The comparison uses the column collections' own equals; for lists this is
            // order-sensitive, so [a, b] against [b, a] counts as a change.
            if (!Objects.equals(originalPrimaryKey.getColumnNames(),
                    novaPrimaryKey.getColumnNames())) {
                // The old key is dropped before any new one is added; for example live [id] and
                // requested [id, code] publishes a drop and then an add of [id, code].
                publisher.publishEvent(new DropPrimaryKeyEvent(dataSource,
                        catalog, schema, tableName));
                // An empty requested column list means the key is only dropped, with nothing added
                // back.
                if (novaPrimaryKey.getColumnNames().size() > 0) {
                    publisher.publishEvent(new AddPrimaryKeyEvent(dataSource, catalog,
                            schema, tableName, novaPrimaryKey.getColumnNames()));
                }
            }
        }

    }

    /**
     * Diffs foreign keys by name in three passes: drop live keys whose names disappeared, add
     * requested keys with new names, and drop and re-add same-named keys whose definition changed.
     */
    private void modifyForeignKey(ManageableDbSource dataSource, String catalog,
            String schema, String tableName,
            List<ForeignKeyDto> novaForeignKeys) throws BracketException {

        // The current keys come from the private showForeignKey overload, which maps each live
        // restraint to a ForeignKeyDto.
        List<ForeignKeyDto> originalForeignKeys = showForeignKey(dataSource, catalog, schema, tableName);
        // When the requested list equals the live list, per List.equals and ForeignKeyDto.equals,
        // no events are published at all.
        if (!novaForeignKeys.equals(originalForeignKeys)) {
            List<String> originalNames = new ArrayList<>();
            // originalNames starts as an empty list so the add pass below treats every requested
            // key as new when the table has none.
            if (!originalForeignKeys.isEmpty()) {
                originalNames = originalForeignKeys.stream().map(ForeignKeyDto::getName)
                        .collect(Collectors.toList());
            }
            List<String> novaNames = novaForeignKeys.stream().map(ForeignKeyDto::getName)
                    .collect(Collectors.toList());

            // Drop pass: name matching here uses List.contains, so it is exact and case-sensitive.
            for (String original : originalNames) {
                if (!novaNames.contains(original)) {
                    publisher.publishEvent(new DropForeignKeyEvent(dataSource,
                            catalog, schema, tableName,
                            original));
                }
            }

            // Add pass: the event carries the columns, target schema, table and columns and both
            // actions, but no key name.
            for (ForeignKeyDto fk : novaForeignKeys) {
                if (!originalNames.contains(fk.getName())) {
                    publisher.publishEvent(new AddForeignKeyEvent(dataSource, catalog, schema, tableName,
                            fk.getColumn(), fk.getForeignDb(), fk.getForeignTable(), fk.getForeignTableColumn(),
                            fk.getOnDelete(), fk.getOnUpdate()));
                }
            }
            // Change pass: names are matched ignoring case, columns are compared exactly, and
            // target schema, target table and both actions ignoring case; any difference yields a
            // drop of the live key then an add of the requested one.
            for (ForeignKeyDto nava : novaForeignKeys) {
                for (ForeignKeyDto original : originalForeignKeys) {
                    if (nava.getName().equalsIgnoreCase(original.getName())
                            && (!nava.getColumn().equals(original.getColumn())
                            || !nava.getForeignDb()
                            .equalsIgnoreCase(original.getForeignDb())
                            || !nava.getForeignTable()
                            .equalsIgnoreCase(original.getForeignTable())
                            || !nava.getForeignTableColumn()
                            .equals(original.getForeignTableColumn())
                            || !nava.getOnDelete()
                            .equalsIgnoreCase(
                                    original.getOnDelete())
                            || !nava.getOnUpdate()
                            .equalsIgnoreCase(
                                    original.getOnUpdate()))) {
                        publisher.publishEvent(new DropForeignKeyEvent(dataSource,
                                catalog, schema, tableName,
                                original.getName()));
                        publisher.publishEvent(new AddForeignKeyEvent(dataSource, catalog, schema, tableName,
                                nava.getColumn(), nava.getForeignDb(), nava.getForeignTable(), nava.getForeignTableColumn(),
                                nava.getOnDelete(), nava.getOnUpdate()));
                    }
                }
            }
        }
    }

    /**
     * Drops the table named by url; does nothing for an unknown id.
     */
    @Override
    public void deleteTable(String datasourceId, String url)
            throws IOException, BracketException {
        Optional<BracketSource> optional = bracketSourceRepository
                .findById(datasourceId);
        ManageableDbSource dataSource = null;
        if (optional.isPresent()) {
            try {
                dataSource = (ManageableDbSource) databaseSourceManager
                        .openSource(optional.get());
                DataSourceObject dataSourceObject = DataSourceUtils
                        .encodeUrl(dataSource.getName(), dataSource.getType(),
                                url);
                dataSource.dropTable(dataSourceObject.getCatalog(),
                        dataSourceObject.getSchema(),
                        dataSourceObject.getTableName());
            } finally {
                if (null != dataSource) {
                    dataSource.close();
                }
            }
        }
    }

    /**
     * Returns the live column set of the table named by url, or null when the id is not found.
     */
    @Override
    public BracketColumnSetMetadata getColumns(String datasourceId, String url)
            throws IOException, BracketException {
        Optional<BracketSource> optional = bracketSourceRepository
                .findById(datasourceId);
        ManageableDbSource dataSource = null;
        if (optional.isPresent()) {
            try {
                dataSource = (ManageableDbSource) databaseSourceManager
                        .openSource(optional.get());
                DataSourceObject dataSourceObject = DataSourceUtils
                        .encodeUrl(dataSource.getName(), dataSource.getType(),
                                url);
                BracketColumnSetMetadata bracketColumnSetMetadata = dataSource
                        .getTable(dataSourceObject.getCatalog(),
                                dataSourceObject.getSchema(),
                                dataSourceObject.getTableName());
                // The return runs before finally, so the metadata is read from the open source and
                // the source is closed afterwards.
                return bracketColumnSetMetadata;
            } finally {
                if (null != dataSource) {
                    dataSource.close();
                }
            }
        }
        return null;
    }

    /**
     * Runs caller-supplied SQL on the source as given; no url decoding happens because the SQL
     * names its own objects. Returns null for an unknown id.
     */
    @Override
    public PlRowSet getDataBySql(String datasourceId, String sql)
            throws IOException, BracketException {
        Optional<BracketSource> optional = bracketSourceRepository
                .findById(datasourceId);
        ManageableDbSource dataSource = null;
        if (optional.isPresent()) {
            try {
                dataSource = (ManageableDbSource) databaseSourceManager
                        .openSource(optional.get());
                return dataSource.queryBySql(sql);
            } finally {
                if (null != dataSource) {
                    dataSource.close();
                }
            }
        }
        return null;
    }

    /**
     * Public entry point that opens the source, decodes the url and delegates to the private
     * overload; returns null when the id is unknown.
     */
    @Override
    public List<ForeignKeyDto> showForeignKey(String datasourceId, String url) throws IOException,
            BracketException {
        Optional<BracketSource> optional = bracketSourceRepository.findById(datasourceId);
        ManageableDbSource dataSource = null;
        if (optional.isPresent()) {
            try {
                dataSource = (ManageableDbSource) databaseSourceManager.openSource(optional.get());
                DataSourceObject dataSourceObject = DataSourceUtils
                        .encodeUrl(dataSource.getName(), dataSource.getType(), url);
                return showForeignKey(dataSource, dataSourceObject.getCatalog(),
                        dataSourceObject.getSchema(), dataSourceObject.getTableName());
            } finally {
                if (null != dataSource) {
                    dataSource.close();
                }
            }
        }
        return null;
    }

    /**
     * 返回外键
     *
     * @param dbSource
     * @param catalog
     * @param schema
     * @param tableName
     * @return
     * @throws BracketException
     */
    private List<ForeignKeyDto> showForeignKey(ManageableDbSource dbSource,
            String catalog, String schema, String tableName)
            throws BracketException {

        // Restraints reported for the table are converted one to one into DTOs; an empty result
        // from the source gives an empty list, never null.
        List<RestraintEntity> foreignKeys = dbSource
                .showRestraint(catalog, schema, tableName);
        List<ForeignKeyDto> result = new ArrayList<>();
        for (RestraintEntity restraint : foreignKeys) {
            ForeignKeyDto foreignKey = new ForeignKeyDto();
            foreignKey.setName(restraint.getName());
            foreignKey.setTableName(restraint.getTable());
            foreignKey.setColumn(restraint.getColumn());
            // The restraint's foreign schema is stored in the DTO's foreignDb field, and the diff
            // in modifyForeignKey compares that field.
            foreignKey.setForeignDb(restraint.getForeignSchema());
            foreignKey.setForeignTable(restraint.getForeignTable());
            foreignKey.setForeignTableColumn(restraint.getForeignColumn());
            foreignKey.setOnDelete(restraint.getOnDelete());
            foreignKey.setOnUpdate(restraint.getOnUpdate());
            result.add(foreignKey);
        }
        return result;
    }

    /**
     * 修改表添加字段
     *
     * @param datasourceId
     * @param url
     * @param bracketColumnSetMetadata
     * @throws IOException
     */
    @Override
    public void updateTableColumn(String datasourceId, String url,
            BracketColumnSetMetadata bracketColumnSetMetadata)
            throws IOException {
        // Unlike addColumn, which alters the table directly, this publishes an AddColumnEvent with
        // the given column set, and the source it carries is closed in finally once the method
        // returns.
        Optional<BracketSource> optional = bracketSourceRepository
                .findById(datasourceId);
        ManageableDbSource dataSource = null;
        if (optional.isPresent()) {
            try {
                dataSource = (ManageableDbSource) databaseSourceManager
                        .openSource(optional.get());
                DataSourceObject dataSourceObject = DataSourceUtils
                        .encodeUrl(dataSource.getName(), dataSource.getType(),
                                url);
                publisher.publishEvent(new AddColumnEvent(dataSource,
                        dataSourceObject.getCatalog(),
                        dataSourceObject.getSchema(),
                        bracketColumnSetMetadata));
            } finally {
                if (null != dataSource) {
                    dataSource.close();
                }
            }
        }
    }

    /**
     * Returns the table's indexes as DTOs, or null when the id is not found.
     */
    @Override
    public List<IndexDto> showIndex(String datasourceId, String url)
            throws IOException, BracketException {

        Optional<BracketSource> optional = bracketSourceRepository.findById(datasourceId);
        ManageableDbSource dataSource = null;
        if (optional.isPresent()) {
            try {
                dataSource = (ManageableDbSource) databaseSourceManager.openSource(optional.get());
                DataSourceObject dataSourceObject = DataSourceUtils
                        .encodeUrl(dataSource.getName(), dataSource.getType(), url);
                return showIndex(dataSource, dataSourceObject.getCatalog(), dataSourceObject.getSchema(),
                        dataSourceObject.getTableName());
            } finally {
                if (null != dataSource) {
                    dataSource.close();
                }
            }
        }
        return null;
    }

    /**
     * 返回索引
     *
     * @param dbSource
     * @param catalog
     * @param schema
     * @param tableName
     * @return
     * @throws BracketException
     */
    private List<IndexDto> showIndex(ManageableDbSource dbSource, String catalog,
            String schema, String tableName)
            throws BracketException {
        // Builds DTOs from the source's index entities; every DTO gets the tableName argument
        // rather than a name read from the entity.
        List<IndexDto> result = new ArrayList<>();
        List<IndexEntity> list = dbSource.showIndex(catalog, schema, tableName);
        for (IndexEntity indexEntity : list) {
            IndexDto index = new IndexDto();
            index.setName(indexEntity.getName());
            index.setField(indexEntity.getColumns());
            index.setType(indexEntity.getType());
            index.setMethod(indexEntity.getMethod());
            index.setTableName(tableName);
            result.add(index);
        }
        return result;
    }

    /**
     * Drops one index by name from the table named by url. Like createTable it has no presence
     * check, so an unknown id passes null to openSource.
     */
    @Override
    public void dropIndex(String datasourceId, String url, String indexName) throws IOException, BracketException {
        BracketSource bracketSource = bracketSourceRepository
                .findById(datasourceId).orElse(null);
        ManageableDbSource dataSource = null;
        try {
            dataSource = (ManageableDbSource) databaseSourceManager
                    .openSource(bracketSource);
            DataSourceObject dataSourceObject = DataSourceUtils
                    .encodeUrl(dataSource.getName(), dataSource.getType(), url);
            dataSource.dropIndex(dataSourceObject.getCatalog(), dataSourceObject.getSchema(),
                    dataSourceObject.getTableName(), indexName);
        } finally {
            if (null != dataSource) {
                dataSource.close();
            }
        }

    }

    /**
     * Returns the table's primary key, or null either when the id is unknown or when the table has
     * no key with columns.
     */
    @Override
    public ColumnSequence showPrimaryKey(String datasourceId, String url)
            throws IOException, BracketException {

        Optional<BracketSource> optional = bracketSourceRepository.findById(datasourceId);
        ManageableDbSource dataSource = null;
        if (optional.isPresent()) {
            try {
                dataSource = (ManageableDbSource) databaseSourceManager.openSource(optional.get());
                DataSourceObject dataSourceObject = DataSourceUtils
                        .encodeUrl(dataSource.getName(), dataSource.getType(), url);
                return showPrimaryKey(dataSource, dataSourceObject.getCatalog(), dataSourceObject.getSchema(),
                        dataSourceObject.getTableName());
            } finally {
                if (null != dataSource) {
                    dataSource.close();
                }
            }
        }
        return null;
    }

    /**
     * 返回主键
     *
     * @param dbSource
     * @param catalog
     * @param schema
     * @param tableName
     * @return
     * @throws BracketException
     */
    public ColumnSequence showPrimaryKey(ManageableDbSource dbSource, String catalog,
            String schema, String tableName)
            throws BracketException {
        // A key entity whose column collection is null or empty is reported as null, so callers
        // see "no key" in both cases; modifyPrimaryKey depends on that.
        PrimaryKeyEntity pk = dbSource.showPrimaryKey(catalog, schema, tableName);
        if (pk != null && CollectionUtils.isNotEmpty(pk.getColumns())) {
            ColumnSequence columnSequence = new ColumnSequence(pk.getName(),
                    pk.getColumns());
            return columnSequence;
        }
        return null;
    }

    /**
     * Adds the given columns by calling the source directly, bypassing the event path used by
     * updateTableColumn and updateTable.
     */
    @Override
    public void addColumn(String datasourceId, String url,
            BracketColumnSetMetadata bracketColumnSetMetadata)
            throws IOException, BracketException {
        Optional<BracketSource> optional = bracketSourceRepository.findById(datasourceId);
        ManageableDbSource dataSource = null;
        if (optional.isPresent()) {
            try {
                dataSource = (ManageableDbSource) databaseSourceManager.openSource(optional.get());

                DataSourceObject dataSourceObject = DataSourceUtils
                        .encodeUrl(dataSource.getName(), dataSource.getType(), url);
                dataSource.addColumns(dataSourceObject.getCatalog(), dataSourceObject.getSchema(),
                        bracketColumnSetMetadata);
            } finally {
                if (null != dataSource) {
                    dataSource.close();
                }
            }
        }
    }

    /**
     * Drops the named columns from the table named by url in one call.
     */
    @Override
    public void dropColumn(String datasourceId, String url, List<String> columns)
            throws IOException, BracketException {
        Optional<BracketSource> optional = bracketSourceRepository.findById(datasourceId);
        ManageableDbSource dataSource = null;
        if (optional.isPresent()) {
            try {
                dataSource = (ManageableDbSource) databaseSourceManager.openSource(optional.get());
                DataSourceObject dataSourceObject = DataSourceUtils
                        .encodeUrl(dataSource.getName(), dataSource.getType(), url);
                dataSource.dropColumns(dataSourceObject.getCatalog(), dataSourceObject.getSchema(),
                        dataSourceObject.getTableName(), columns);
            } finally {
                if (null != dataSource) {
                    dataSource.close();
                }
            }
        }
    }

    /**
     * Creates a view from viewSql, using the table-name part of url as the view name.
     */
    @Override
    public void createView(String datasourceId, String url, String viewSql) throws IOException, BracketException {
        Optional<BracketSource> optional = bracketSourceRepository.findById(datasourceId);
        ManageableDbSource dataSource = null;
        if (optional.isPresent()) {
            try {
                dataSource = (ManageableDbSource) databaseSourceManager.openSource(optional.get());
                DataSourceObject dataSourceObject = DataSourceUtils
                        .encodeUrl(dataSource.getName(), dataSource.getType(), url);
                dataSource
                        .createView(dataSourceObject.getCatalog(), dataSourceObject.getSchema(),
                                dataSourceObject.getTableName(), viewSql);
            } finally {
                if (null != dataSource) {
                    dataSource.close();
                }
            }
        }
    }

    /**
     * Lists the views of the catalog and schema named by url; the table-name part of url is
     * ignored. Returns null for an unknown id.
     */
    @Override
    public List<Map<String, String>> showViews(String datasourceId, String url) throws BracketException, IOException {
        Optional<BracketSource> optional = bracketSourceRepository.findById(datasourceId);
        ManageableDbSource dataSource = null;
        if (optional.isPresent()) {
            try {
                dataSource = (ManageableDbSource) databaseSourceManager.openSource(optional.get());
                DataSourceObject dataSourceObject = DataSourceUtils
                        .encodeUrl(dataSource.getName(), dataSource.getType(), url);
                return dataSource.showViews(dataSourceObject.getCatalog(), dataSourceObject.getSchema());
            } finally {
                if (null != dataSource) {
                    dataSource.close();
                }
            }
        }
        return null;
    }

    /**
     * 获取视图信息
     *
     * @param datasourceId
     * @param url
     * @throws IOException
     * @throws BracketException
     */
    @Override
    public Map<String, String> getView(String datasourceId, String url)
            throws IOException, BracketException {
        // Returns a single-entry map from the view name taken from url to whatever getView reports
        // for that view.
        Optional<BracketSource> optional = bracketSourceRepository
                .findById(datasourceId);
        ManageableDbSource dataSource = null;
        if (optional.isPresent()) {
            try {
                dataSource = (ManageableDbSource) databaseSourceManager
                        .openSource(optional.get());
                DataSourceObject dataSourceObject = DataSourceUtils
                        .encodeUrl(dataSource.getName(), dataSource.getType(),
                                url);
                Map<String, String> map = new HashMap<>();
                map.put(dataSourceObject.getTableName(),
                        dataSource.getView(dataSourceObject.getCatalog(),
                                dataSourceObject.getSchema(),
                                dataSourceObject.getTableName()));
                return map;
            } finally {
                if (null != dataSource) {
                    dataSource.close();
                }
            }
        }
        return null;
    }

    /**
     * 修改视图内容
     *
     * @param datasourceId
     * @param url
     * @param viewSql
     * @throws IOException
     * @throws BracketException
     */
    @Override
    public void updateView(String datasourceId, String url, String viewSql)
            throws IOException, BracketException {
        // Replaces the view named by url with viewSql through the source's own updateView call.
        Optional<BracketSource> optional = bracketSourceRepository
                .findById(datasourceId);
        ManageableDbSource dataSource = null;
        if (optional.isPresent()) {
            try {
                dataSource = (ManageableDbSource) databaseSourceManager
                        .openSource(optional.get());
                DataSourceObject dataSourceObject = DataSourceUtils
                        .encodeUrl(dataSource.getName(), dataSource.getType(),
                                url);
                dataSource
                        .updateView(dataSourceObject.getCatalog(),
                                dataSourceObject.getSchema(),
                                dataSourceObject.getTableName(), viewSql);
            } finally {
                if (null != dataSource) {
                    dataSource.close();
                }
            }
        }
    }

    /**
     * Returns the rows of the view named by url, or null for an unknown id; the row set is
     * produced before the source closes.
     */
    @Override
    public PlRowSet useView(String datasourceId, String url)
            throws IOException, BracketException {
        Optional<BracketSource> optional = bracketSourceRepository
                .findById(datasourceId);
        ManageableDbSource dataSource = null;
        if (optional.isPresent()) {
            try {
                dataSource = (ManageableDbSource) databaseSourceManager
                        .openSource(optional.get());
                DataSourceObject dataSourceObject = DataSourceUtils
                        .encodeUrl(dataSource.getName(), dataSource.getType(),
                                url);
                return dataSource.useView(dataSourceObject.getCatalog(),
                        dataSourceObject.getSchema(),
                        dataSourceObject.getTableName());
            } finally {
                if (null != dataSource) {
                    dataSource.close();
                }
            }
        }
        return null;
    }

    /**
     * 将视图里的数据导出为csv文件
     *
     * @param datasourceId
     * @param url
     * @param response
     * @throws IOException
     * @throws BracketException
     */
    @Override
    public void exportViewData(String datasourceId, String url, HttpServletResponse response)
            throws IOException, BracketException {
        // Streams the view's rows to the HTTP response as a CSV download named after the view, for
        // example a view named sales gives sales.csv. Nothing is written to the response when the
        // id is not found.
        Optional<BracketSource> optional = bracketSourceRepository
                .findById(datasourceId);
        ManageableDbSource dataSource = null;
        if (optional.isPresent()) {
            try {
                dataSource = (ManageableDbSource) databaseSourceManager
                        .openSource(optional.get());
                DataSourceObject dataSourceObject = DataSourceUtils
                        .encodeUrl(dataSource.getName(), dataSource.getType(),
                                url);
                PlRowSet rowSet = dataSource.useView(
                        dataSourceObject.getCatalog(),
                        dataSourceObject.getSchema(),
                        dataSourceObject.getTableName());
                // Rows are turned into CSV text first and only then written out, so the whole
                // export is held in memory as one value before download.
                DownloadUtils.downDataByFile(dataSourceObject.getTableName() + ".csv",
                        DataSourceUtils.rowSetToCsvFormat(rowSet), response);
            } finally {
                if (null != dataSource) {
                    dataSource.close();
                }
            }
        }
    }

    /**
     * Drops the view named by url.
     */
    @Override
    public void dropView(String datasourceId, String url) throws IOException, BracketException {
        Optional<BracketSource> optional = bracketSourceRepository.findById(datasourceId);
        ManageableDbSource dataSource = null;
        if (optional.isPresent()) {
            try {
                dataSource = (ManageableDbSource) databaseSourceManager.openSource(optional.get());
                DataSourceObject dataSourceObject = DataSourceUtils
                        .encodeUrl(dataSource.getName(), dataSource.getType(), url);
                dataSource.dropView(dataSourceObject.getCatalog(), dataSourceObject.getSchema(), dataSourceObject.getTableName());
            } finally {
                if (null != dataSource) {
                    dataSource.close();
                }
            }
        }
    }

    /**
     * Browses the source's object tree matching pattern and returns it as nested DTOs. No cast is
     * needed here because getChildren and close are on the plain DataSource type. Returns null for
     * an unknown id.
     */
    @Override
    public List<DataObjectDto> getChildren(String datasourceId, String pattern)
            throws IOException, SQLException, BracketException {
        Optional<BracketSource> optional = bracketSourceRepository.findById(datasourceId);
        DataSource dataSource = null;
        if (optional.isPresent()) {
            try {
                dataSource = databaseSourceManager.openSource(optional.get());
                List<DataObject> children = dataSource.getChildren(pattern);
                // The whole tree is converted while the source is still open, since getAllChildren
                // calls getChildren on each object.
                return getAllChildren(children, pattern);
            } finally {
                if (null != dataSource) {
                    dataSource.close();
                }
            }
        }
        return null;
    }

    /**
     * 递归地将数据对象及其子对象转换为DTO
     */
    private List<DataObjectDto> getAllChildren(List<DataObject> dataObjects,
            String pattern) throws IOException {
        // Depth-first conversion: each object becomes a DTO and its matching children are
        // converted by recursion, with the same pattern applied at every level.
        List<DataObjectDto> res = new LinkedList<>();
        for (DataObject dataObject : dataObjects) {
            DataObjectDto dto = new DataObjectDto();
            dto.setName(dataObject.getName());
            dto.setUrl(dataObject.getUrl());
            dto.setType(dataObject.getType());
            dto.setTags(dataObject.getAllTags());
            List<DataObject> children = dataObject.getChildren(pattern);
            // Leaves with a null or empty child list keep no children on their DTO, which also
            // ends the recursion.
            if (children != null && !children.isEmpty()) {
                dto.setChildren(getAllChildren(children, pattern));
            }
            res.add(dto);
        }
        return res;
    }

    /**
     * 创建索引
     *
     * @param datasourceId
     * @param url
     * @param indexType
     * @param indexMethod
     * @param indexName
     * @param columnsList
     * @throws BracketException
     * @throws IOException
     */
    @Override
    public void addIndex(String datasourceId, String url,
            String indexType, String indexMethod, String indexName,
            List<String> columnsList)
            throws BracketException, IOException {
        // Creates an index on the table named by url from the given type, method, name and
        // columns.
        Optional<BracketSource> optional = bracketSourceRepository
                .findById(datasourceId);
        ManageableDbSource dataSource = null;
        if (optional.isPresent()) {
            try {
                dataSource = (ManageableDbSource) databaseSourceManager
                        .openSource(optional.get());
                DataSourceObject dataSourceObject = DataSourceUtils
                        .encodeUrl(dataSource.getName(), dataSource.getType(),
                                url);
                // The entity gathers catalog, schema and table from url together with the caller's
                // settings, so addIndex receives one object.
                IndexEntity index = new IndexEntity();
                index.setCatalog(dataSourceObject.getCatalog());
                index.setSchema(dataSourceObject.getSchema());
                index.setTableName(dataSourceObject.getTableName());
                index.setType(indexType);
                index.setMethod(indexMethod);
                index.setName(indexName);
                index.setColumns(columnsList);
                dataSource.addIndex(index);
            } finally {
                if (null != dataSource) {
                    dataSource.close();
                }
            }
        }
    }

    /**
     * Adds a primary key over the given columns on the table named by url.
     */
    @Override
    public void addPrimaryKey(String datasourceId, String url,
            List<String> columns)
            throws BracketException, IOException {
        Optional<BracketSource> optional = bracketSourceRepository
                .findById(datasourceId);
        ManageableDbSource dataSource = null;
        if (optional.isPresent()) {
            try {
                dataSource = (ManageableDbSource) databaseSourceManager
                        .openSource(optional.get());
                DataSourceObject dataSourceObject = DataSourceUtils
                        .encodeUrl(dataSource.getName(), dataSource.getType(),
                                url);
                dataSource.addPrimaryKey(dataSourceObject.getCatalog(),
                        dataSourceObject.getSchema(),
                        dataSourceObject.getTableName(), columns);
            } finally {
                if (null != dataSource) {
                    dataSource.close();
                }
            }
        }
    }

    /**
     * Drops the primary key of the table named by url; no key name is needed.
     */
    @Override
    public void dropPrimaryKey(String datasourceId, String url)
            throws BracketException, IOException {
        Optional<BracketSource> optional = bracketSourceRepository
                .findById(datasourceId);
        ManageableDbSource dataSource = null;
        if (optional.isPresent()) {
            try {
                dataSource = (ManageableDbSource) databaseSourceManager
                        .openSource(optional.get());
                DataSourceObject dataSourceObject = DataSourceUtils
                        .encodeUrl(dataSource.getName(), dataSource.getType(),
                                url);
                dataSource.dropPrimaryKey(dataSourceObject.getCatalog(),
                        dataSourceObject.getSchema(),
                        dataSourceObject.getTableName());
            } finally {
                if (null != dataSource) {
                    dataSource.close();
                }
            }
        }
    }

    /**
     * 添加外键
     *
     * @param datasourceId
     * @param url
     * @param column
     * @param foreignDb
     * @param foreignTableName
     * @param foreignColumn
     * @throws BracketException
     * @throws IOException
     */
    @Override
    public void addForeignKey(String datasourceId, String url,
            List<String> column, String foreignDb,
            String foreignTableName, List<String> foreignColumn, String onDelete, String onUpdate)
            throws BracketException, IOException {
        // Adds a foreign key from the listed columns of the table named by url to foreignColumn of
        // foreignTableName in foreignDb, with the given delete and update actions.
        Optional<BracketSource> optional = bracketSourceRepository
                .findById(datasourceId);
        ManageableDbSource dataSource = null;
        if (optional.isPresent()) {
            try {
                dataSource = (ManageableDbSource) databaseSourceManager
                        .openSource(optional.get());
                DataSourceObject dataSourceObject = DataSourceUtils
                        .encodeUrl(dataSource.getName(), dataSource.getType(),
                                url);
                // The restraint entity is the same shape that showRestraint reports, so keys added
                // here are read back through showForeignKey the same way.
                RestraintEntity restraint = new RestraintEntity();
                restraint.setCatalog(dataSourceObject.getCatalog());
                restraint.setSchema(dataSourceObject.getSchema());
                restraint.setTable(dataSourceObject.getTableName());
                restraint.setColumn(column);
                restraint.setForeignSchema(foreignDb);
                restraint.setForeignTable(foreignTableName);
                restraint.setForeignColumn(foreignColumn);
                restraint.setOnDelete(onDelete);
                restraint.setOnUpdate(onUpdate);

                dataSource.addForeignKey(restraint);
            } finally {
                if (null != dataSource) {
                    dataSource.close();
                }
            }
        }
    }

    /**
     * 删除外键
     *
     * @param datasourceId
     * @param url
     * @param foreignKeyName
     * @throws BracketException
     * @throws IOException
     */
    @Override
    public void dropForeignKey(String datasourceId, String url,
            String foreignKeyName)
            throws BracketException, IOException {
        // Drops the named foreign key from the table named by url.
        Optional<BracketSource> optional = bracketSourceRepository
                .findById(datasourceId);
        ManageableDbSource dataSource = null;
        if (optional.isPresent()) {
            try {
                dataSource = (ManageableDbSource) databaseSourceManager
                        .openSource(optional.get());
                DataSourceObject dataSourceObject = DataSourceUtils
                        .encodeUrl(dataSource.getName(), dataSource.getType(),
                                url);
                dataSource.dropForeignKey(dataSourceObject.getCatalog(),
                        dataSourceObject.getSchema(),
                        dataSourceObject.getTableName(), foreignKeyName);
            } finally {
                if (null != dataSource) {
                    dataSource.close();
                }
            }
        }
    }

    /**
     * 查询数据库模式
     *
     * @param datasourceId
     * @param url
     * @return
     * @throws BracketException
     * @throws IOException
     */
    @Override
    public List<String> showSchemas(String datasourceId, String url) throws BracketException, IOException {
        // Lists the schemas of the catalog named by url; only the catalog part of the decoded url
        // is used.
        Optional<BracketSource> optional = bracketSourceRepository
                .findById(datasourceId);
        ManageableDbSource dataSource = null;
        if (optional.isPresent()) {
            try {
                dataSource = (ManageableDbSource) databaseSourceManager.openSource(optional.get());
                DataSourceObject dataSourceObject = DataSourceUtils
                        .encodeUrl(dataSource.getName(), dataSource.getType(),
                                url);
                return dataSource.showSchema(
                        dataSourceObject.getCatalog());

            } finally {
                if (null != dataSource) {
                    dataSource.close();
                }
            }
        }
        return null;
    }

    /**
     * 按catalog查询数据库模式
     *
     * @param datasourceId
     * @param catalog
     * @return
     * @throws IOException
     * @throws BracketException
     */
    @Override
    public List<String> querySchemas(String datasourceId, String catalog)
            throws IOException, BracketException {
        // Lists schemas for a catalog given by name rather than through a url, so no url decoding
        // happens.
        Optional<BracketSource> optional = bracketSourceRepository
                .findById(datasourceId);
        ManageableDbSource dataSource = null;
        if (optional.isPresent()) {
            try {
                dataSource = (ManageableDbSource) databaseSourceManager
                        .openSource(optional.get());
                return dataSource.querySchema(catalog);
            } finally {
                if (null != dataSource) {
                    dataSource.close();
                }
            }
        }
        return null;
    }

    /**
     * Turns an XML syntax tree into SQL in the source's own dialect. A MoqlException while parsing
     * the tree is swallowed and the method returns null, the same value as for an unknown id.
     */
    @Override
    public String dialect(String id, String syntaxTree) throws IOException {
        Optional<BracketSource> optional = bracketSourceRepository.findById(id);
        ManageableDbSource dataSource = null;
        if (optional.isPresent()) {
            try {
                dataSource = (ManageableDbSource) databaseSourceManager.openSource(optional.get());
                // Parsing the XML back into a SelectorDefinition happens first, then the source
                // renders it as SQL for its database type.
                return dataSource.toSql(MoqlParser.translateXml2SelectorDefinition(syntaxTree));
            } catch (MoqlException e) {
                // 语法树解析失败时返回null
            } finally {
                if (null != dataSource) {
                    dataSource.close();
                }
            }
        }
        return null;
    }

    /**
     * Parses SQL with the source's parser and returns the result as an XML syntax tree; the
     * inverse of dialect.
     */
    @Override
    public String syntaxTree(String id, String sql) throws IOException {

        // The initial empty value is what comes back for an unknown id and for any exception
        // during parsing or XML conversion.
        String syntaxTree = "";
        Optional<BracketSource> optional = bracketSourceRepository.findById(id);
        ManageableDbSource dataSource = null;
        if (optional.isPresent()) {
            try {
                dataSource = (ManageableDbSource) databaseSourceManager
                        .openSource(optional.get());
                // Any Exception from either step, not only MoqlException, is caught below, so
                // callers cannot tell a failure from an unknown id.
                SelectorDefinition selectorDefinition = dataSource.toSyntaxTree(sql);
                syntaxTree = MoqlParser.translateMetadata2Xml(selectorDefinition);
            } catch (Exception e) {
                // 解析失败时返回已有结果
            } finally {
                if (null != dataSource) {
                    dataSource.close();
                }
            }
        }
        return syntaxTree;
    }

    /**
     * Standalone round trip of the MOQL library: parse a MOQL statement, print its XML tree, parse
     * the XML back and print it as Oracle SQL. It uses no Spring beans and does not touch the
     * service's fields.
     */
    public static void main(String[] args) throws MoqlException {
        String sql = "select a.name from BeanA a where a.time > to_date('2013-01-01 13:14:20','yyyy-MM-dd HH24:mm:ss') limit 20\n"
                + "select * from (select a.name name ,rownum rn from BeanA a where a.time > to_date('2013-01-01 13:14:20','yyyy-MM-dd HH24:mm:ss') ) where rn between 0 and 20";

        // parseMoql works directly on the text without any datasource, unlike syntaxTree, which
        // goes through an open source's toSyntaxTree.
        SelectorDefinition selectorDefinition = MoqlParser.parseMoql(sql);
        String syntaxTree = MoqlParser.translateMetadata2Xml(selectorDefinition);
        System.out.println(syntaxTree);
        // Rebuilding the definition from the printed XML exercises the same conversion that
        // dialect relies on.
        selectorDefinition = MoqlParser.translateXml2SelectorDefinition(syntaxTree);
        // The dialect is fixed to ORACLE here, whereas dialect takes it from the opened source.
        sql = MoqlTranslator.translateMetadata2Sql(selectorDefinition, SqlDialectType.ORACLE);
        System.out.println(sql);
    }
}
