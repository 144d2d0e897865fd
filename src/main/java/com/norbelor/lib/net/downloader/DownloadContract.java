/*
 * Names the database file, table and columns that the schema helper creates and the table
 * functions query.
 */
package com.norbelor.lib.net.downloader;

interface DownloadContract {
    String SQL_NAME = "download.db";
    String TABLE_NAME = "download_info";

    String _ID = "_id";
    String THREAD_ID = "thread_id";
    String START_POS = "start_pos";
    String END_POS = "end_pos";
    String COMPLETED_SIZE = "complete_size";
    String URL = "url";
    String LAST_MODIFIED = "last_modified";
}
