/*
 * Command-line timing harness that runs one SELECT over a BigQuery table through a JDBC driver and
 * reports read throughput. main starts a background thread that logs garbage collection time, runs
 * the query without a filter, logs total rows and seconds, and then stops that thread. mainPeople
 * opens the connection, streams the result forward-only with a fetch size of 1000, copies twelve
 * columns per row into memory and logs progress every 100,000 rows.
 */
package rallemex.dorvefen.builder.googleapi.bigquery.datasource;

import rallemex.common.utils.CdLog4jUtils;
import rallemex.common.utils.CdSizeUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.apache.logging.log4j.Level;

public class SimbaShell {

    public static void main(String[] args) {
        CdLog4jUtils.configure(Level.DEBUG);
        Logger.getLogger("io.grpc").setLevel(org.apache.log4j.Level.INFO);

        // Polls collector statistics every 200 ms while the query runs, so collection pauses can
        // be matched to read progress.
        final GcInfoLogger gc = new GcInfoLogger(200);
        gc.start();

        long procStartMS = System.currentTimeMillis();
        AtomicInteger rowNB = new AtomicInteger();

        // null applies no is_male filter; an SQL error is printed and counts as zero rows.
        rowNB.addAndGet(safeMainPeople(null));

        long procEndMS = System.currentTimeMillis();
        OlapLoggers.GENERAL.info("request completed : " + rowNB.get() + " " + (int) ((procEndMS - procStartMS) / 1_000d) + "s");

        gc.stop();
    }

    /**
     * Wraps mainPeople for callers without SQLException handling: a failure prints the stack trace
     * and returns 0.
     */
    public static int safeMainPeople(Boolean male) {
        try {
            return mainPeople(male);
        } catch (SQLException ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    public static int mainPeople(Boolean male) throws SQLException {
        OlapLoggers.GENERAL.info("started.1");
        Connection connection = DriverManager.getConnection("jdbc:bigquery://https://www.googleapis.com/bigquery/v2:443;ProjectId=sample-project;OAuthType=0;OAuthServiceAcctEmail=service-account@sample-project.example;OAuthPvtKeyPath=/home/user/google-api/key.json;EnableHighThroughputAPI=1;AllowLargeResults=0;LogLevel=4;");
        connection.setReadOnly(true);

        // null leaves the query unfiltered; true or false appends 'where is_male = true' or 'where
        // is_male = false' as literal text.
        String sql = "select * from Test.natality_group_by" + (male != null ? " where is_male = " + male : "");

        OlapLoggers.GENERAL.info("started.2");
        PreparedStatement statement = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

        // The driver fetches rows in batches of 1000 on the forward-only, read-only cursor.
        statement.setFetchSize(1000);

        long procStartMS = System.currentTimeMillis();
        long startMS = procStartMS;

        OlapLoggers.GENERAL.info("started.3");
        ResultSet resultSet = statement.executeQuery();

        long endMS = System.currentTimeMillis();
        OlapLoggers.GENERAL.info("query executed : " + (endMS - startMS) + "ms");

        // Second start point that leaves out query execution time, so the final log shows the rate
        // both with and without the query.
        long procStartMS_ = endMS;

        int rowNB = 0;
        List<Object[]> rows = new ArrayList<>();

        startMS = endMS;

        while (resultSet.next()) {
            // Example: if 100,000 rows took 2,000 ms, the logged rate is 100000 / 2000 * 1000 =
            // 50,000 rows per second.
            if (rowNB % 100_000 == 0) {
                endMS = System.currentTimeMillis();
                OlapLoggers.GENERAL.info(rowNB + " : " + (endMS - startMS) + "ms : " + CdStringUtils.formatNice((int) (100_000d / (endMS - startMS) * 1_000d)) + "r/s");
                startMS = endMS;
            }
            rowNB += 1;

            // Columns are read by position 1 to 12, so the table's column order must match these
            // names.
            Object year = resultSet.getObject(1);
            Object state = resultSet.getObject(2);
            Object is_male = resultSet.getObject(3);
            Object mother_age = resultSet.getObject(4);
            Object father_age = resultSet.getObject(5);
            Object mother_married = resultSet.getObject(6);
            Object cigarettes_per_day = resultSet.getObject(7);
            Object drinks_per_week = resultSet.getObject(8);
            Object sum_weight_pounds = resultSet.getObject(9);
            Object count_born = resultSet.getObject(10);
            Object female_count = resultSet.getObject(11);
            Object male_count = resultSet.getObject(12);

            // Every row stays in memory until the method returns, so memory use grows with the row
            // count; the GC logger makes that cost visible.
            rows.add(new Object[] {
                    year,
                    state,
                    is_male,
                    mother_age,
                    father_age,
                    mother_married,
                    cigarettes_per_day,
                    drinks_per_week,
                    sum_weight_pounds,
                    count_born,
                    female_count,
                    male_count
            });
        }
        resultSet.close();
        statement.close();

        long procEndMS = System.currentTimeMillis();
        OlapLoggers.GENERAL.info("request completed : " + rowNB + " WITH-QUERY:"
                + (int) (rowNB / (procEndMS - procStartMS) * 1_000d) + "r/s "
                        + (int) (rowNB / (procEndMS - procStartMS_) * 1_000d) + "r/s");
        OlapLoggers.GENERAL.info("request completed : " + rowNB + " " + (int) ((procEndMS - procStartMS) / 1_000d) + "s");

        return rowNB;
    }

    /**
     * Background thread that reports, for each garbage collector, the collection time added since
     * its last check, together with current free, total and max heap.
     */
    static class GcInfoLogger {

        /**
         * Keyed by bean identity; only the polling thread reads or writes this map.
         */
        private final Map<GarbageCollectorMXBean, GcInfo> gcInfos = new IdentityHashMap<>();

        private final Thread thread;

        /**
         * Volatile so that the flag set by stop on the main thread is seen by the polling thread.
         */
        private volatile boolean requestToStop;

        GcInfoLogger(final int millis) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!requestToStop) {
                        try {
                            // An interrupt from stop only ends the sleep early; the loop finishes
                            // its current pass and then sees the flag.
                            Thread.sleep(millis);
                        } catch (InterruptedException ignored) {
                        }

                        try {

                            List<GarbageCollectorMXBean> beans = ManagementFactory.getGarbageCollectorMXBeans();
                            for (int ii = 0, size = beans.size(); ii < size; ii++) {

                                GarbageCollectorMXBean bean = beans.get(ii);
                                GcInfo gcInfo = gcInfos.get(bean);
                                if (gcInfo == null) {
                                    // A collector seen for the first time gets a baseline, so only
                                    // time collected after that point is reported.
                                    gcInfos.put(bean, gcInfo = new GcInfo(bean));
                                }

                                long updateMS = gcInfo.update();
                                if (updateMS != -1) {
                                    String max = CdSizeUtils.format(Runtime.getRuntime().maxMemory());
                                    String total = CdSizeUtils.format(Runtime.getRuntime().totalMemory());
                                    String free = CdSizeUtils.format(Runtime.getRuntime().freeMemory());
                                    String info = " (" + " free:" + free + " / total:" + total + " / max:" + max + " )";

                                    String name = gcInfo.bean.getName();
                                    String update = updateMS + "ms";

                                    OlapLoggers.GENERAL.warn("[GC] (" + name + ") : " + update + info);
                                }
                            }
                        } catch (Exception ex) {
                            // Any failure while reading the statistics is logged once and ends the
                            // thread.
                            OlapLoggers.GENERAL.fatal("[GC] error : ", ex);
                            break;
                        }
                    }
                }
            }, "gc");
        }

        public void start() {
            thread.start();
        }

        /**
         * Sets the flag before interrupting, so the woken thread exits at its next check.
         */
        public void stop() {
            this.requestToStop = true;
            this.thread.interrupt();
        }
    }

    static class GcInfo {
        private final GarbageCollectorMXBean bean;
        private long latestTime;

        public GcInfo(GarbageCollectorMXBean bean) {
            this.bean = bean;
            this.latestTime = bean.getCollectionTime();
        }

        /**
         * Collection time is cumulative. Example: 120 ms and then 150 ms returns 30 and stores
         * 150; no growth returns -1, which the logger skips.
         */
        public long update() {
            long time = bean.getCollectionTime();
            if (time > latestTime) {
                long update = time - latestTime;
                latestTime = time;
                return update;
            } else {
                return -1;
            }
        }
    }
}
