/*
 * Constant file names and schema versions for the two local databases that store push messages and
 * search history.
 */
package tv.raldalia.m.bean;

//持久化数据库信息表
public class DatabaseValuse {
	
	public static final String PUSH_MESSAGE_DATABASE_NAME = "PushMessage.db";//推送消息本地持久化数据库名称
	public static final int PUSH_MESSAGE_DATABASE_VERSION = 1;//推送消息本地持久化数据库版本
	public static final String SEARCH_DATABASE_NAME = "SearchHistory.db";//搜索历史本地持久化数据库名称
	public static final int SEARCH_DATABASE_VERSION = 1;//搜索历史本地持久化数据库版本

}
