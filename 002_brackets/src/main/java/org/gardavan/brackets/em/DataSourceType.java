/*
 * Enumerates the data source kinds referenced by BracketSourceVo, covering several databases plus
 * local, FTP, HDFS and GridFS storage. Each constant's toString returns exactly its own constant
 * name, so toString and name() agree and valueOf accepts the output.
 */
package org.gardavan.brackets.em;

/**
 * Every constant has a body, so getClass() on a constant gives an anonymous subclass; compare with
 * == or getDeclaringClass() instead.
 */
public enum DataSourceType {
	SQLSERVER(){
		@Override
		public String toString() {
			return "SQLSERVER";
		}
	},
	ORACLE(){
		@Override
		public String toString() {
			return "ORACLE";
		}
	},
	MYSQL(){
		@Override
		public String toString() {
			return "MYSQL";
		}
	},
	HIVE(){
		@Override
		public String toString() {
			return "HIVE";
		}
	},
	ACCESS(){
		@Override
		public String toString() {
			return "ACCESS";
		}
	},
	GBASE(){
		@Override
		public String toString() {
			return "GBASE";
		}
	},
	DB2(){
		@Override
		public String toString() {
			return "DB2";
		}
	},
	SQLLITE(){
		@Override
		public String toString() {
			return "SQLLITE";
		}
	},
	POSTGRESQL(){
		@Override
		public String toString() {
			return "POSTGRESQL";
		}
	},
	MONGODB() {

		@Override
		public String toString() {
			return "MONGODB";
		}
		
	},
	LOCAL() {

		@Override
		public String toString() {
			return "LOCAL";
		}
	},
	FTP() {

		@Override
		public String toString() {
			return "FTP";
		}
	},
	HDFS(){
		@Override
		public String toString() {
			return "HDFS";
		}
	},
	GRIDFS(){
		@Override
		public String toString() {
			return "GRIDFS";

		}
	}
}
