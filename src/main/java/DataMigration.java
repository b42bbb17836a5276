import eltara.EltaraInstance;
import eltara.OSSInstance;

import generic.AbstractDB;
import generic.AbstractDDL;
import generic.AbstractInstance;
import generic.AbstractOSS;
import generic.AbstractTable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redshift.RedshiftInstance;
import redshift.S3Instance;

import utils.GlobalSettings;
import utils.TableInfo;

/**
 * Drives one run: parse arguments, then dump DDL, transform DDL, or move table data by upload or
 * download. All result file names share one 14-digit yyyyMMddHHmmss stamp, fixed when the class is
 * loaded.
 */
public class DataMigration
{
    // the version number for datatransfer
    public static final String VERSION = "0.0.1";
    // the timestamp
    public static final String nowTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
    // logger
    public static final Logger LOGGER = LoggerFactory.getLogger(DataMigration.class);
    // the file to store the tables that have been transferred successfully
    public static final String SUCCESS_FILE = "succeed_transfer_tables_" + nowTime  + ".txt";
    // the file to store the tables that has failed
    public static final String FAILED_FILE = "failed_transfer_tables_" + nowTime +  ".txt";
    // the file to store the dump ddl file
    public static final String DDL_DUMP_FILE = "ddl_dump_" + nowTime +  ".txt";
    // the file to store the ddl file
    public static final String DDL_TRANSFORM_FILE = "ddl_transform_" + nowTime +  ".txt";
    // the database instance
    AbstractInstance databaseInstance;
    // the object storage instance
    AbstractOSS objectStorageInstance;
    // max num threads to transfer tables, 1 unless --jobs sets it
    int maxThreadSize = 1;
    // whether we need to do upload process
    boolean upload;
    // whether we need to do download process
    boolean download;
    // whether we need to transfer all tables
    boolean full;
    // whether we need to dump DDL from database to file
    boolean dump;
    // whether we need to transform ddl from redshift to eltara
    boolean transform;
    // the file that includes all of tables information that we need to transfer, format: db.schema.table_name
    String tableListPath;
    // the file that includes all of tables information that we need to transfer in json format
    String tableJsonPath;
    // new name file path
    String newNameFilePath;
    // all database
    Set<AbstractDB> allDBs = new HashSet<>();
    // all of tables
    List<AbstractTable> allTables = new ArrayList<>();
    // tables that we need to transfer
    List<AbstractTable> tablesToTransfer = new ArrayList<>();
    // databases that contain the tables to transfer
    Set<AbstractDB> dbsToTransfer = new HashSet<>();
    // tables that have successfully transferred
    List<String> successTables = Collections.synchronizedList(new ArrayList<>());
    // tables that have failed
    List<String> failedTables = Collections.synchronizedList(new ArrayList<>());
    // schema mappings
    Map<String, Map<String, String>> schemaMappings = new HashMap<>();

    // constructor
    public DataMigration()
    {
    }

    // get the user requirements from command line, and parse the database instance and the others
    public void getUserRequirements(String[] args) throws Exception{
        this.download = false;
        this.upload = false;
        this.full = false;
        this.dump = false;
        this.transform = false;
        this.tableListPath = null;
        this.tableJsonPath = null;
        this.newNameFilePath = null;

        Options options = new Options();
        // -d takes several values. The first is the type token, and the rest are parsed again as
        // that type's sub-options. The option is required, so parsing fails without it.
        options.addOption(Option.builder("d").longOpt("database").hasArgs().required().build());
        options.addOption(Option.builder("o").longOpt("object-storage").hasArgs().build());
        options.addOption(Option.builder("f").longOpt("file").hasArg().build());
        options.addOption(Option.builder().longOpt("jobs").hasArg().build());
        options.addOption(Option.builder().longOpt("upload").build());
        options.addOption(Option.builder().longOpt("download").build());
        options.addOption(Option.builder().longOpt("dump").build());
        options.addOption(Option.builder().longOpt("transform").build());
        options.addOption(Option.builder().longOpt("full").build());
        options.addOption(Option.builder().longOpt("new-name-file").hasArg().build());

        CommandLineParser parser = new DefaultParser();
        CommandLine cmd = parser.parse(options, args);

        // database
        String[] databaseInfo = cmd.getOptionValues("d");
        LOGGER.info("database info:");
        setDatabaseInstance(parseDatabaseInstance(databaseInfo));

        // object storage
        String[] objectStorageInfo = cmd.getOptionValues("o");
        if (objectStorageInfo != null){
            LOGGER.info("object storage info:");
            // The object storage instance is handed to the already created database instance, so
            // -d is parsed first.
            setObjectStorageInstance(parseObjectStorageInstance(objectStorageInfo));
            // pass the object storage instance to database instance
            this.databaseInstance.setObjectStorageInstance(objectStorageInstance);
        }

        // the file that includes all of tables information that we need to transfer
        String file_name = cmd.getOptionValue("f");
        if(file_name != null){
            // ".json" anywhere in the name selects the JSON path, so "tables.json.bak" counts too.
            if(file_name.contains(".json")){
                this.tableJsonPath = file_name;
                LOGGER.info("we will parse json file.....");
            }
            else {
               this.tableListPath = file_name;
               LOGGER.info("we will parse list file.....");
            }
        }

        // the number of threads we want to transfer tables
        if(cmd.getOptionValue("jobs") != null){
            // A non-numeric value throws NumberFormatException, which ends the run in main. The
            // value is capped at GlobalSettings.MAX_THREAD_SIZE: with a cap of 8, "--jobs 20"
            // gives 8. Without --jobs maxThreadSize keeps its default of 1, and transfer() needs it
            // to be at least 1 for newFixedThreadPool.
            int jobs = Integer.parseInt(cmd.getOptionValue("jobs"));
            // we need test whether the jobs is valid
            this.maxThreadSize = Math.min(GlobalSettings.MAX_THREAD_SIZE,jobs);
            LOGGER.info("max num thread table is " + this.maxThreadSize);
        }

        String newNameFile = cmd.getOptionValue("new-name-file");
        if(newNameFile != null){
            this.newNameFilePath = newNameFile;
        }

        // Together, these six pair checks make upload, download, dump and transform mutually
        // exclusive. The next check requires at least one of them, so exactly one mode is active.
        if (cmd.hasOption("upload") && cmd.hasOption("download")){
            throw new ParseException("upload and download cannot be both true");
        }

        if (cmd.hasOption("upload") && cmd.hasOption("dump")){
            throw new ParseException("upload and dump cannot be both true");
        }

        if (cmd.hasOption("upload") && cmd.hasOption("transform")){
            throw new ParseException("upload and transform cannot be both true");
        }

        if (cmd.hasOption("dump") && cmd.hasOption("download")){
            throw new ParseException("dump and download cannot be both true");
        }

        if (cmd.hasOption("dump") && cmd.hasOption("transform")){
            throw new ParseException("dump and transform cannot be both true");
        }

        if (cmd.hasOption("transform") && cmd.hasOption("download")){
            throw new ParseException("transform and download cannot be both true");
        }

        if (!cmd.hasOption("upload") && !cmd.hasOption("download") && !cmd.hasOption("dump") && !cmd.hasOption("transform")){
            throw new ParseException("upload, download, dump and transform cannot be both false");
        }

        // --full and -f are mutually exclusive.
        if (cmd.hasOption("full") && file_name != null){
            throw new ParseException("full and file cannot be both true");
        }

        // Upload and download need a table selection, either --full or -f. Dump and transform work
        // on whole databases and need neither.
        if (!cmd.hasOption("full") && file_name == null && !cmd.hasOption("dump") && !cmd.hasOption("transform")){
            throw new ParseException("full and file cannot be both false");
        }

        // check if we need to do upload process
        if (cmd.hasOption("upload")){
            LOGGER.info("We will upload data from database to object storage");
            this.upload = true;
        }

        // check if we need to do download process
        if (cmd.hasOption("download")){
            LOGGER.info("We will download data from object storage");
            this.download = true;
        }

        // check if we need to do dump process
        if (cmd.hasOption("dump")){
            LOGGER.info("We will dump ddl from database");
            this.dump = true;
        }

        // check if we need to transform redshift ddl to adb
        if (cmd.hasOption("transform")){
            LOGGER.info("We will transform ddl from redshift to eltara");
            this.transform = true;
        }

        // check if we need to do full process
        if (cmd.hasOption("full")){
            LOGGER.info("All tables will be transferred");
            this.full = true;
        }
    }
    // judge whether we need to do dump process
    public boolean isDump(){
        return this.dump;
    }
    // judge whether we need to do transform process
    public boolean isTransform(){
        return this.transform;
    }

    // get the list of tables
    public void getTableLists() throws Exception {
        // get all db
        List<String> dbList = this.databaseInstance.getDBList();
        // Every database and every table on the instance is loaded even when a file selects only a
        // few, because file entries are matched against allTables.
        for (String db : dbList){
            allDBs.add(this.databaseInstance.getDB(db));
        }
        // get all tables
        for (AbstractDB db : allDBs){
            List<String> tableList = db.getTableList();
            for (String table : tableList){
                allTables.add(db.getTable(table));
            }
        }
        if (this.full){
            // we parse all tables
            this.dbsToTransfer.addAll(allDBs);
            this.tablesToTransfer.addAll(allTables);
        }
        else{
            // The n-th line of the new-name file is paired with the n-th line of the list file, so
            // both need the db.schema.table form and the same order. For example, list line
            // "olddb.public.t1" with new line "newdb.s2.t1" looks the table up as "newdb.s2.t1",
            // and the old name is passed as the first argument to getTable. This branch needs -f
            // to name a list file. A new-name file with fewer lines than the list file ends the
            // method with an exception.
            if(this.newNameFilePath != null){ // get new name from new name file
                try ( BufferedReader newbr = new BufferedReader(new FileReader(this.newNameFilePath));
                      BufferedReader br = new BufferedReader(new FileReader(this.tableListPath));){
                    String line ;
                    while ((line = br.readLine()) != null){
                        String[] newTableInfo =newbr.readLine().trim().split("\\.");
                        String[] tableInfo = line.trim().split("\\.");
                        // The new-name line is already consumed when a line is rejected, so later
                        // lines keep their pairing by position. A name with extra dots, like
                        // "a.b.c.d", splits into four parts and is skipped.
                        if(tableInfo.length == 3 && newTableInfo.length == 3){
                            // set up the table name
                            String dbName = tableInfo[0];
                            String schemaName = tableInfo[1];
                            String tableName = tableInfo[2];
                            String newDbName = newTableInfo[0];
                            String newSchemaName = newTableInfo[1];
                            String newTableName = newTableInfo[2];
                            LOGGER.info("We need transfer oss data " + line + " to table " + newDbName + "." + newSchemaName +"." + newTableName);
                            boolean found = false;
                            // Every table whose full name matches is added. A line that repeats in
                            // the file adds the same table again, since tablesToTransfer is a
                            // list.
                            for (AbstractTable table : allTables){
                                // here we use new db.schema.table name to find the table to retreve the table structure information
                                if (table.getFullTableName().equals(newDbName + "." + newSchemaName +"." + newTableName)){
                                    // here we use new db.schema.table name to get table instance
                                    // old db name is used to get the oss data
                                     tablesToTransfer.add(this.databaseInstance.getDB(newDbName).getTable(dbName + "." + schemaName +"." +tableName,table.getFullTableName()));
                                     dbsToTransfer.add(this.databaseInstance.getDB(newDbName));
                                     found = true;
                                }
                            }
                            if (!found){
                                LOGGER.error("We not find table: " + line);
                            }
                        }
                        else {
                            LOGGER.error("table info is not valid: " + line);
                        }
                    }

                }catch (IOException e){
                    throw new IOException("Error reading file: " + e.getMessage(), e);
                }
            }
            else if (this.tableListPath != null){
                try ( BufferedReader br = new BufferedReader(new FileReader(this.tableListPath));){
                    String line ;
                    while ((line = br.readLine()) != null){
                        String[] tableInfo = line.trim().split("\\.");
                        // A line that does not split into exactly three dot-separated parts is
                        // logged and skipped.
                        if(tableInfo.length != 3){
                            LOGGER.error("table info is not valid: " + line);
                            continue;
                        }
                        selectTable(tableInfo[0], tableInfo[1], tableInfo[2], line);
                    }
                }catch (IOException e){
                    throw new IOException("Error reading file: " + e.getMessage(), e);
                }
            }
            else if (this.tableJsonPath != null) {
                try {
                    for (TableInfo tableInfo : new ObjectMapper().readValue(new File(this.tableJsonPath), TableInfo[].class)){
                        selectTable(tableInfo.dbName, tableInfo.schemaName, tableInfo.tableName, tableInfo.dbName + "." + tableInfo.schemaName + "." + tableInfo.tableName);
                    }
                }catch (IOException e){
                    throw new IOException("Error reading file: " + e.getMessage(), e);
                }
            }
            else {
                // For upload and download this is reached only without --full or -f, and
                // getUserRequirements already rejects that case.
                throw new Exception("table list path or table json path must be provided");
            }

        }
        // log tables that we need to transfer
        for (AbstractTable table : tablesToTransfer){
            LOGGER.info("We need transfer table " + table.getFullTableName());
        }
    }

    // select the tables named db.schema.table; a name that matches none is logged
    private void selectTable(String dbName, String schemaName, String tableName, String line){
        boolean found = false;
        for (AbstractTable table : allTables){
            if (table.getFullTableName().equals(dbName + "." + schemaName +"." + tableName)){
                tablesToTransfer.add(table);
                dbsToTransfer.add(this.databaseInstance.getDB(dbName));
                found = true;
            }
        }
        if (!found){
            LOGGER.error("We not find table: " + line);
        }
    }

    // dump DDL to a file
    public void dump() throws Exception{
        // Each database's DDL is preceded by a "\connect dbname" line, so the file switches
        // database the way a psql script does. FileWriter truncates any existing file of the same
        // name.
        List<String> dbList = this.databaseInstance.getDBList();
        try (BufferedWriter dumpWriter = new BufferedWriter(new FileWriter(DDL_DUMP_FILE))){
            for (String dbname : dbList){
                AbstractDB db = this.databaseInstance.getDB(dbname);
                AbstractDDL ddl = db.getDDL();
                dumpWriter.write("\\connect " + dbname);
                dumpWriter.newLine();
                dumpWriter.write(ddl.getDDL());
                dumpWriter.newLine();
            }
        }
    }

    // transform redshift ddl to eltara
    public void transform() throws Exception{
        // The dump file is written first and then read back by name. The DDL object of the first
        // database in getDBList does the conversion, so an empty database list fails here.
        dump();
        // read from ddl dump file
        AbstractDB  db = this.databaseInstance.getDB(this.databaseInstance.getDBList().get(0));
        AbstractDDL ddl = db.getDDL();
        String ddlTransformStr = ddl.transformDDLToADB(DDL_DUMP_FILE);
        // write to file
        try (BufferedWriter transformWriter = new BufferedWriter(new FileWriter(DDL_TRANSFORM_FILE))){
            transformWriter.write(ddlTransformStr);
        }
    }

    // transferring tables data
    public void transfer(){
        // create a thread pool
        ExecutorService threadPool = Executors.newFixedThreadPool(this.maxThreadSize);
        // create a countdownlatch to wait for all tables transferred
        CountDownLatch latch = new CountDownLatch(tablesToTransfer.size());
        // The latch starts at the number of tables, and each task counts down in finally, so await
        // returns even when tables fail. main reaches this method only with upload or download
        // set, because dump and transform return first. An empty table list gives a latch of zero,
        // and await returns at once.
        if (this.upload){
            LOGGER.info("We will upload data from database to object storage");
            for (AbstractTable table : tablesToTransfer ){
                // upload data from database
                threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            table.outputTableData();
                            // The result lists are synchronized because tasks on several pool
                            // threads add to them at the same time. Their order is completion
                            // order, not input order.
                            successTables.add(table.getFullTableName());
                        }
                        catch (Exception e){
                            failedTables.add(table.getFullTableName());
                        }
                        finally {
                            latch.countDown();
                        }
                    }
                });

            }
        }
        else if (this.download){
            LOGGER.info("We will download data from object storage");
            for (AbstractTable table : tablesToTransfer ){
                // download data to database
                threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            table.inputTableData();
                            successTables.add(table.getFullTableName());
                            LOGGER.info("Successfully downloaded table " + table.getFullTableName());
                        }
                        catch (Exception e){
                            failedTables.add(table.getFullTableName());
                            LOGGER.error("Failed downloading table " + table.getFullTableName());
                        }
                        finally {
                            latch.countDown();
                        }
                    }
                });
            }
        }
        // wait for all tables transferred
        try {
            // If this thread is interrupted, shutdownNow interrupts tasks still running, and the
            // status files then hold only the tables finished so far. After a normal finish,
            // shutdownNow only stops the idle pool threads, which are not daemon threads.
            latch.await();
        }catch (InterruptedException e){
            LOGGER.error("Failed transferring tables .....", e);
        }finally {
            threadPool.shutdownNow();
        }
    }

    // check tables that we have successfully transferred and that we have failed to transfer
    public void informTablesStatus(){
        // Both status files are always created, even when a list is empty. FileWriter truncates
        // files of the same name.
        try (BufferedWriter successWriter = new BufferedWriter(new FileWriter(SUCCESS_FILE));
             BufferedWriter failedWriter = new BufferedWriter(new FileWriter(FAILED_FILE))){
            for (String table : successTables){
                successWriter.write(table);
                successWriter.newLine();
            }
            for (String table : failedTables){
                failedWriter.write(table);
                failedWriter.newLine();
            }
            LOGGER.info("we can check sucessful tables in file " + SUCCESS_FILE);
            LOGGER.info("we can check failed tables in file " + FAILED_FILE);
        } catch (IOException e) {
            // The IOException is wrapped so this method needs no throws clause. main still catches
            // it as an Exception.
            throw new RuntimeException(e);
        }
    }

    // setup for transfer tables
    public void  setup(){
        // setup runs once per database that holds a selected table, before any data is moved.
        for (AbstractDB db : dbsToTransfer){
            db.setup();
        }
    }

    // cleanup works after transfer tables
    public void cleanup(){
        // cleanup runs after the status files are written.
        for (AbstractDB db : dbsToTransfer){
            db.cleanup();
        }
    }

    public void setDatabaseInstance(AbstractInstance databaseInstance) {
        this.databaseInstance = databaseInstance;
    }

    public void setObjectStorageInstance(AbstractOSS objectStorageInstance) {
        this.objectStorageInstance = objectStorageInstance;
    }

    // parse database instance information from argument, and create the corresponding instance
    public AbstractInstance parseDatabaseInstance(String[] args) throws Exception {
        // The type token is case-sensitive, and "ELTARA" is rejected. The whole array, type token
        // included, goes to the sub-parser, which keeps the token as a leftover argument.
        if(args[0].equals("eltara")){
            return parseADBInstance(args);
        }
        else if (args[0].equals("redshift")) {
            return parseRedshiftInstance(args);
        }
        else {
            throw new ParseException("database type not supported");
        }
    }

    // parse object storage instance information from argument, and create the corresponding instance
    public AbstractOSS parseObjectStorageInstance(String[] args) throws ParseException {
        if(args[0].equals("oss")){
            return parseOSSInstance(args);
        }
        else if (args[0].equals("s3")) {
            return parseS3Instance(args);
        }
        else {
            throw new ParseException("object storage type not supported");
        }
    }

    // method to parse eltara instance information from argument, and create the corresponding instance
    public EltaraInstance parseADBInstance(String[] args) throws Exception {
        // All four options are required, and a missing one throws a ParseException. The password
        // is parsed but never logged.
        Options options = new Options();
        options.addOption(Option.builder("h").hasArg().required().build());
        options.addOption(Option.builder("p").hasArg().required().build());
        options.addOption(Option.builder("U").hasArg().required().build());
        options.addOption(Option.builder("w").hasArg().required().build());

        CommandLineParser parser = new DefaultParser();
        CommandLine cmd = parser.parse(options, args);

        LOGGER.info("ADB instance:");
        String ip = cmd.getOptionValue("h");
        LOGGER.info("IP: {}", ip);
        String port = cmd.getOptionValue("p");
        LOGGER.info("PORT: {}", port);
        String user = cmd.getOptionValue("U");
        LOGGER.info("USER: {}", user);
        String password = cmd.getOptionValue("w");
        LOGGER.info("PASSWORD: {}", "******");

        return new EltaraInstance(ip, port, user, password);
    }
    // method to parse redshift instance information from argument, and create the corresponding instance
    public RedshiftInstance parseRedshiftInstance(String[] args) throws ParseException {
        Options options = new Options();
        options.addOption(Option.builder("h").hasArg().required().build());
        options.addOption(Option.builder("p").hasArg().required().build());
        options.addOption(Option.builder("U").hasArg().required().build());
        options.addOption(Option.builder("w").hasArg().required().build());

        CommandLineParser parser = new DefaultParser();
        CommandLine cmd = parser.parse(options, args);

        LOGGER.info("Redshift instance:");
        String ip = cmd.getOptionValue("h");
        LOGGER.info("red IP: {}", ip);
        String port = cmd.getOptionValue("p");
        LOGGER.info("red PORT: {}", port);
        String user = cmd.getOptionValue("U");
        LOGGER.info("red USER: {}", user);
        String password = cmd.getOptionValue("w");
        LOGGER.info("red PASSWORD: {}", "******");

        return new RedshiftInstance(ip, port, user, password);
    }
    // method to parse oss instance information from argument, and create the corresponding instance    // for example: oss -e oss-cn-hangzhou.aliyuncs.com -i AccessKeyId -k AccessKeySecret  -b bucket --root-dir /my --format <format>
    public OSSInstance parseOSSInstance(String[] args) throws ParseException {

        // The secret key is read but never logged.
        Options options = new Options();
        options.addOption(Option.builder("e").hasArg().required().build());
        options.addOption(Option.builder("i").hasArg().required().build());
        options.addOption(Option.builder("k").hasArg().required().build());
        options.addOption(Option.builder("b").hasArg().required().build());
        options.addOption(Option.builder().longOpt("root-dir").hasArg().required().build());
        options.addOption(Option.builder().longOpt("format").hasArg().required().build());

        CommandLineParser parser = new DefaultParser();
        CommandLine cmd = parser.parse(options, args);

        LOGGER.info("OSS instance:");
        String endpoint = cmd.getOptionValue("e");
        LOGGER.info("OSS endpoint: {}", endpoint);
        String accessKey = cmd.getOptionValue("i");
        LOGGER.info("OSS accessKey: {}", accessKey);
        String secretKey = cmd.getOptionValue("k");
        String bucket = cmd.getOptionValue("b");
        LOGGER.info("OSS bucket: {}", bucket);
        String rootDir = cmd.getOptionValue("root-dir");
        LOGGER.info("OSS rootDir: {}", rootDir);
        String format = cmd.getOptionValue("format");
        LOGGER.info("OSS format: {}", format);

        return new OSSInstance(endpoint, accessKey, secretKey, bucket, rootDir, format);
    }

    // method to parse s3 instance information from argument, and create the corresponding instance
    // for example for access key: s3 --region region -i AccessKeyId -k AccessKeySecret -b bucket --root-dir /my --format <format>
    // for example for iam: s3 --region region --iam-account 123456789012 --iam-role MyRole --china-region  --use-iam -b bucket --root-dir /my --format <format>
    public S3Instance parseS3Instance(String[] args) throws ParseException {

        // -i, -k, --iam-account and --iam-role are not required here because the mode chosen below
        // decides which pair must be present. --region is optional and passed as null when absent.
        Options options = new Options();
        options.addOption(Option.builder("i").hasArg().build());
        options.addOption(Option.builder("k").hasArg().build());
        options.addOption(Option.builder("b").hasArg().required().build());
        options.addOption(Option.builder().longOpt("iam-account").hasArg().build());
        options.addOption(Option.builder().longOpt("iam-role").hasArg().build());
        options.addOption(Option.builder().longOpt("region").hasArg().build());
        options.addOption(Option.builder().longOpt("root-dir").hasArg().required().build());
        options.addOption(Option.builder().longOpt("format").hasArg().required().build());
        options.addOption(Option.builder().longOpt("use-iam").build());
        options.addOption(Option.builder().longOpt("china-region").build());

        CommandLineParser parser = new DefaultParser();
        CommandLine cmd = parser.parse(options, args);

        LOGGER.info("S3 instance:");
        String bucket = cmd.getOptionValue("b");
        LOGGER.info("S3 bucket: {}", bucket);
        String rootDir = cmd.getOptionValue("root-dir");
        LOGGER.info("S3 rootDir: {}", rootDir);
        String format = cmd.getOptionValue("format");
        LOGGER.info("S3 format: {}", format);
        String region = null;
        if(cmd.getOptionValue("region")!= null){
            region = cmd.getOptionValue("region");
            LOGGER.info("S3 region: {}", region);
        }
        // check the mode
        if(cmd.hasOption("use-iam")){
            LOGGER.info("use iam mode");
            boolean isChinaRegion = cmd.hasOption("china-region");
            if(cmd.getOptionValue("iam-account") != null && cmd.getOptionValue("iam-role") != null ){
                String iamAccount = cmd.getOptionValue("iam-account");
                String iamRole = cmd.getOptionValue("iam-role");
                LOGGER.info("iam-account: {}", iamAccount);
                LOGGER.info("iam-role: {}", iamRole);
                return new S3Instance(region, iamAccount, iamRole, bucket, rootDir, format, true, isChinaRegion);
            }
            else {
                throw new ParseException("iam-account and iam-role must be provided");
            }
        }
        else {
            LOGGER.info("use access key mode");
            // Access-key mode needs both -i and -k.
            if(cmd.getOptionValue("i") != null && cmd.getOptionValue("k") != null ){
                String accessKey = cmd.getOptionValue("i");
                String secretKey = cmd.getOptionValue("k");
                LOGGER.info("access key: {}", accessKey);
                LOGGER.info("secret key: {}", "******");
                return new S3Instance(region, accessKey, secretKey, bucket, rootDir, format);
            }
            else {
                throw new ParseException("access key must be provided");
            }
        }

    }
    // main
    public static void main(String[] args)  {
        // Dump and transform end the run before any table is loaded. Otherwise the order is: load
        // tables, setup, transfer, write status files, cleanup. Every Exception from any step ends
        // here with exit status 1.
        DataMigration dataMigration = new DataMigration();
        try{
            dataMigration.getUserRequirements(args);
            if(dataMigration.isDump()){
                dataMigration.dump();
                LOGGER.info("Dump tables DDL task finished......");
                return;
            }
            else if (dataMigration.isTransform()){
                dataMigration.transform();
                LOGGER.info("Transform tables DDL task finished......");
                return;
            }
            dataMigration.getTableLists();
            dataMigration.setup();
            dataMigration.transfer();
            dataMigration.informTablesStatus();
            dataMigration.cleanup();

            LOGGER.info("Transferring tables task finished......");
        }catch (Exception e){
            LOGGER.error("Failed parsing arguments: " + e.getMessage());
            System.exit(1);
        }
    }
}
