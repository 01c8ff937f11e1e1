/*
 * Encodes rows into the layout taken by com.pelvovex.cloudjdbc.Statement.executeStream and streams
 * them into a named table. doInit starts the import and sends task number 0, doExecute sends
 * encoded rows, and doFlush flushes; the ResultSet overload of getXuguOutputStream does all three
 * itself, while getXuguOutputStreamByOne only encodes. Each encoded row holds a length-field
 * width, a length and the bytes for every non-null column, then a byte array of 2-bit per-column
 * flags from getColMeanCode and getMeanBytes, then the row's total byte count. Every statement is
 * cast to the cloudjdbc Statement, so any other implementation throws ClassCastException.
 */
package com.pelvovex.stream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Vector;

public class XuguStreamOutput {
	// 用于进行 byte 运算
	HashMap<String, Integer> meanCodeHT = null;

	public Vector<Vector<Object>> getXuguOutputStream(Statement stmt_aim, File inputFile,
			Vector<Vector<Object>> col_source) {
		Vector<Vector<Object>> vrs = new Vector<Vector<Object>>();
		// 开启任务号
		try {
			((com.pelvovex.cloudjdbc.Statement) stmt_aim).sendTaskNum(0L);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return vrs;
	}

	/**
	 * Starts the import of tableName and sends task number 0 as doInit does, encodes every
	 * remaining row of rs_source by reading column i+1 for description entry i, then streams and
	 * flushes through innerOperation. An SQLException while reading stops the loop before anything
	 * is streamed, and the method returns "Import Failed" with the exception text.
	 */
	@SuppressWarnings({ "unchecked", "static-access" })
	public String getXuguOutputStream(Statement stmt_aim, ResultSet rs_source, Vector<Vector<Object>> col_source,
			String tableName) {
		Vector<Vector<Object>> vrs = new Vector<Vector<Object>>();
		// 开启任务号
		try {
			// Single quotes in the name are doubled so it stays one SQL literal, so a'b becomes
			// 'a''b'; a null name becomes the text null.
			stmt_aim.execute("DBMS_IMPORT.IMPORT_TABLE_FROM_NET('" + String.valueOf(tableName).replace("'", "''")
					+ "',1,true)");
			((com.pelvovex.cloudjdbc.Statement) stmt_aim).sendTaskNum(0L);
			// 字段的mean标志
			String meanCode = null;
			while (rs_source.next()) {
				//记录每行的长度，不足65535时占两个字节，超过时占4个字节
				int recordLength = 0;
				// For each non-null column in order, the row gets the length-field width, the byte
				// length and the bytes; a null column adds nothing here and is marked only in
				// meanBytes.
				Vector<Object> rowVector = new Vector<Object>();
				//存放一行的mean位
				byte[] meanBytes = new byte[(col_source.size() + 3) / 4];
				// 添加每个字段到一个数据集合中
				for (int i = 0; i < col_source.size(); i++) {
					// 是否为空
					boolean isNull = false;
					meanCode = "";
					//插入meanBytes的index
					int meanBytesIndex = i / 4;
					//meanCode相应的移位次数
					int meanBytesMoveTime = i % 4;
					
					// The type name at index 1 of each description entry picks the branch; the
					// comparisons are exact and case-sensitive, and any unlisted name, such as
					// INTEGER, falls to the last branch.
					if (col_source.get(i).get(1).toString().equals("BINARY")
							|| col_source.get(i).get(1).toString().equals("VARBINARY")
							|| col_source.get(i).get(1).toString().equals("TINYBLOB")
							|| col_source.get(i).get(1).toString().equals("BLOB")
							|| col_source.get(i).get(1).toString().equals("MEDIUMBLOB")
							|| col_source.get(i).get(1).toString().equals("LONGBLOB")
							|| col_source.get(i).get(1).toString().equals("BLOB DATA TYPE")) {
						byte[] value = rs_source.getBytes(1 + i);
						if (value == null) {
							isNull = true;
							meanCode = getColMeanCode(0, isNull);
							meanBytes[meanBytesIndex] = getMeanBytes(meanBytes[meanBytesIndex], meanCode,
									meanBytesMoveTime);
						} else {
							int value_len = value.length;
							rowVector.add(getColLen(value_len));
							rowVector.add(value_len);
							rowVector.add(value);
							meanCode = getColMeanCode(value.length, isNull);
							meanBytes[meanBytesIndex] = getMeanBytes(meanBytes[meanBytesIndex], meanCode,
									meanBytesMoveTime);
							// recordLength counts the data bytes plus the 2- or 4-byte length
							// field, so a 70000-byte value adds 70004.
							recordLength += value_len+getColLen(value_len);
						}
					} else if (col_source.get(i).get(1).toString().equals("TINYTEXT")
							|| col_source.get(i).get(1).toString().equals("TEXT")
							|| col_source.get(i).get(1).toString().equals("MEDIUMTEXT")
							|| col_source.get(i).get(1).toString().equals("LONGTEXT")) {
						String mysql_text = rs_source.getString(1 + i);
						if (mysql_text == null) {
							isNull = true;
							meanCode = getColMeanCode(0, isNull);
							meanBytes[meanBytesIndex] = getMeanBytes(meanBytes[meanBytesIndex], meanCode,
									meanBytesMoveTime);
						} else {
							// Length is the byte count in the platform default charset, not the
							// character count, so multi-byte characters make it larger than the
							// string length.
							int text_len = mysql_text.getBytes().length;
							rowVector.add(getColLen(text_len));
							rowVector.add(text_len);
							rowVector.add(mysql_text.getBytes());
							meanCode = getColMeanCode(text_len, isNull);
							meanBytes[meanBytesIndex] = getMeanBytes(meanBytes[meanBytesIndex], meanCode,
									meanBytesMoveTime);
							recordLength += text_len+getColLen(text_len);
						}
					} else if (col_source.get(i).get(1).toString().equals("YEAR")) {
						String mysql_year = rs_source.getString(1 + i);
						if (mysql_year == null) {
							isNull = true;
							meanCode = getColMeanCode(0, isNull);
							meanBytes[meanBytesIndex] = getMeanBytes(meanBytes[meanBytesIndex], meanCode,
									meanBytesMoveTime);
						} else {
							// Only the text before the first '-' is kept, or the whole string if
							// there is none; "ab-cd" keeps "ab".
							byte[] year_bytes = mysql_year.substring(0, mysql_year.indexOf("-") < 0 ? mysql_year.length() : mysql_year.indexOf("-")).getBytes();
							int year_len = year_bytes.length;
							rowVector.add(getColLen(year_len));
							rowVector.add(year_len);
							rowVector.add(year_bytes);
							meanCode = getColMeanCode(year_len, isNull);
							meanBytes[meanBytesIndex] = getMeanBytes(meanBytes[meanBytesIndex], meanCode,
									meanBytesMoveTime);
							recordLength += year_len+getColLen(year_len);
						}
					} else {
						String otherString = rs_source.getString(1 + i);
						if (otherString == null) {
							isNull = true;
							meanCode = getColMeanCode(0, isNull);
							meanBytes[meanBytesIndex] = getMeanBytes(meanBytes[meanBytesIndex], meanCode,
									meanBytesMoveTime);
						} else {
							int other_len = otherString.getBytes().length;
							rowVector.add(getColLen(other_len));
							rowVector.add(other_len);
							rowVector.add(otherString.getBytes());
							meanCode = getColMeanCode(other_len, isNull);
							meanBytes[meanBytesIndex] = getMeanBytes(meanBytes[meanBytesIndex], meanCode,
									meanBytesMoveTime);
							recordLength += other_len+getColLen(other_len);
						}
					}
				}
				//原始数据加上meanBytes
				rowVector.add(meanBytes);
				//添加数据长度(记录mean位占用的长度)
				rowVector.add(recordLength+(col_source.size() + 3) / 4);
				// Each row holds three entries per non-null column plus two: meanBytes and the
				// total length.
				vrs.add(rowVector);
			}
			// 向发送端发送数据
			return innerOperation(vrs,stmt_aim);
		} catch (SQLException e) {
			e.printStackTrace();
			return "Import Failed " + e.toString();
		}
	}

	//直接按行组装数据（不建表，也不开启任务号）
	public Vector<Object> getXuguOutputStreamByOne(Statement stmt_aim, Vector<Object> row, Vector<Vector<Object>> col_source) {
		// Uses the same layout as the ResultSet overload but takes column i from row.get(i);
		// stmt_aim is not read. Returns null if serialization fails.
		System.out.println("ok");
		// 字段的mean标志
		String meanCode = null;
		//记录每行的长度，不足65535时占两个字节，超过时占4个字节
		int recordLength = 0;
		Vector<Object> rowVector = new Vector<Object>();
		//存放一行的mean位
		byte[] meanBytes = new byte[(col_source.size() + 3) / 4];
		// 添加每个字段到一个数据集合中
		try {
			for (int i = 0; i < col_source.size(); i++) {
				// 是否为空
				boolean isNull = false;
				meanCode = "";
				//插入meanBytes的index
				int meanBytesIndex = i / 4;
				//meanCode相应的移位次数
				int meanBytesMoveTime = i % 4;
				
				if (col_source.get(i).get(1).toString().equals("BINARY")
						|| col_source.get(i).get(1).toString().equals("VARBINARY")
						|| col_source.get(i).get(1).toString().equals("TINYBLOB")
						|| col_source.get(i).get(1).toString().equals("BLOB")
						|| col_source.get(i).get(1).toString().equals("MEDIUMBLOB")
						|| col_source.get(i).get(1).toString().equals("LONGBLOB")
						|| col_source.get(i).get(1).toString().equals("BLOB DATA TYPE")) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					ObjectOutputStream oos = new ObjectOutputStream(bos);
					// byte[] values and nulls are used as they are; any other object is replaced
					// by its Java serialization stream, whose length includes the stream header.
					// An object that is not Serializable makes writeObject throw, and the method
					// returns null.
					oos.writeObject(row.get(i));
					oos.flush();
					byte[] value = row.get(i) == null || row.get(i) instanceof byte[] ? (byte[]) row.get(i) : bos.toByteArray();
					oos.close();
					bos.close();
					if (value == null) {
						isNull = true;
						meanCode = getColMeanCode(0, isNull);
						meanBytes[meanBytesIndex] = getMeanBytes(meanBytes[meanBytesIndex], meanCode,
								meanBytesMoveTime);
					} else {
						int value_len = value.length;
						rowVector.add(getColLen(value_len));
						rowVector.add(value_len);
						rowVector.add(value);
						meanCode = getColMeanCode(value.length, isNull);
						meanBytes[meanBytesIndex] = getMeanBytes(meanBytes[meanBytesIndex], meanCode,
								meanBytesMoveTime);
						recordLength += value_len+getColLen(value_len);
					}
				} else if (col_source.get(i).get(1).toString().equals("TINYTEXT")
						|| col_source.get(i).get(1).toString().equals("TEXT")
						|| col_source.get(i).get(1).toString().equals("MEDIUMTEXT")
						|| col_source.get(i).get(1).toString().equals("LONGTEXT")) {
					// Non-null values of any type are turned into text with toString, so an
					// Integer 5 is sent as the one-byte text 5.
					String mysql_text = row.get(i) == null ? null : row.get(i).toString();
					if (mysql_text == null) {
						isNull = true;
						meanCode = getColMeanCode(0, isNull);
						meanBytes[meanBytesIndex] = getMeanBytes(meanBytes[meanBytesIndex], meanCode,
								meanBytesMoveTime);
					} else {
						int text_len = mysql_text.getBytes().length;
						rowVector.add(getColLen(text_len));
						rowVector.add(text_len);
						rowVector.add(mysql_text.getBytes());
						meanCode = getColMeanCode(text_len, isNull);
						meanBytes[meanBytesIndex] = getMeanBytes(meanBytes[meanBytesIndex], meanCode,
								meanBytesMoveTime);
						recordLength += text_len+getColLen(text_len);
					}
				} else if (col_source.get(i).get(1).toString().equals("YEAR")) {
					String mysql_year = row.get(i) == null ? null : row.get(i).toString();
					if (mysql_year == null) {
						isNull = true;
						meanCode = getColMeanCode(0, isNull);
						meanBytes[meanBytesIndex] = getMeanBytes(meanBytes[meanBytesIndex], meanCode,
								meanBytesMoveTime);
					} else {
						byte[] year_bytes = mysql_year.substring(0, mysql_year.indexOf("-") < 0 ? mysql_year.length() : mysql_year.indexOf("-")).getBytes();
						int year_len = year_bytes.length;
						rowVector.add(getColLen(year_len));
						rowVector.add(year_len);
						rowVector.add(year_bytes);
						meanCode = getColMeanCode(year_len, isNull);
						meanBytes[meanBytesIndex] = getMeanBytes(meanBytes[meanBytesIndex], meanCode,
								meanBytesMoveTime);
						recordLength += year_len+getColLen(year_len);
					}
				} else {
					String otherString = row.get(i) == null ? null : row.get(i).toString();
					if (otherString == null) {
						isNull = true;
						meanCode = getColMeanCode(0, isNull);
						meanBytes[meanBytesIndex] = getMeanBytes(meanBytes[meanBytesIndex], meanCode,
								meanBytesMoveTime);
					} else {
						int other_len = otherString.getBytes().length;
						rowVector.add(getColLen(other_len));
						rowVector.add(other_len);
						rowVector.add(otherString.getBytes());
						meanCode = getColMeanCode(other_len, isNull);
						meanBytes[meanBytesIndex] = getMeanBytes(meanBytes[meanBytesIndex], meanCode,
								meanBytesMoveTime);
						recordLength += other_len+getColLen(other_len);
					}
				}
			}
			//原始数据加上meanBytes
			rowVector.add(meanBytes);
			//添加数据长度(记录mean位占用的长度)
			rowVector.add(recordLength+(col_source.size() + 3) / 4);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return rowVector;
	}

	/**
	 * Must run before doExecute and doFlush on the same statement that will carry the rows.
	 * Failures are returned as a status string, not thrown.
	 */
	public String doInit(Statement stmt, String tableName) {
		try {
			// 导入表
			stmt.execute("DBMS_IMPORT.IMPORT_TABLE_FROM_NET('" + String.valueOf(tableName).replace("'", "''")
					+ "',1,true)");
			// 获取任务号
			((com.pelvovex.cloudjdbc.Statement) stmt).sendTaskNum(0L);
			return "Init Success";
		} catch (SQLException e) {
			e.printStackTrace();
			return "Init Failed " + e.toString();
		}
	}
	
	/**
	 * Takes rows shaped as getXuguOutputStreamByOne builds them; doFlush must follow for the rows
	 * to be flushed.
	 */
	public String doExecute(Vector<Vector<Object>> vrs,Statement stmt_aim) {
		try {
			((com.pelvovex.cloudjdbc.Statement) stmt_aim).executeStream(vrs);
			return "Execute Success";
		} catch (SQLException e) {
			e.printStackTrace();
			return "Execute Failed " + e.toString();
		}
	}
	
	/**
	 * Both SQLException and IOException are caught and returned as a failure string.
	 */
	public String doFlush(Statement stmt_aim) {
		try {
			((com.pelvovex.cloudjdbc.Statement) stmt_aim).flush();
			return "DoFlush Success";
		} catch (SQLException | IOException e) {
			e.printStackTrace();
			return "DoFlush Failed " + e.toString();
		}
	}
	// 发送端发送数据
	private String innerOperation(Vector<Vector<Object>> vrs,Statement stmt) {
		// If executeStream fails, flush is skipped.
		try {
			((com.pelvovex.cloudjdbc.Statement) stmt).executeStream(vrs);
			((com.pelvovex.cloudjdbc.Statement) stmt).flush();
			return "Import Success";
		} catch (SQLException | IOException e) {
			e.printStackTrace();
			return "Import Failed " + e.toString();
		}
	}

	// mean运算
	// 将mean相关的字节进行处理 byte
	@SuppressWarnings("static-access")
	public byte getMeanBytes(byte meanByte, String meanString, int moveTimes) {
		// The table is built on the first call and kept for the life of this instance; it maps
		// each two-character flag to its 2-bit value.
		if (meanCodeHT == null) {
			meanCodeHT = new HashMap<String, Integer>();
			meanCodeHT.put("00", 0);
			meanCodeHT.put("01", 1);
			meanCodeHT.put("10", 2);
			meanCodeHT.put("11", 3);
		}
		// Each byte holds four columns at two bits each, column i at bit (i%4)*2, ORed into the
		// bits already set. For column 5 with flag 01, the byte index is 1 and the shift is 2, so
		// 1<<2 = 4 is ORed in. A flag not in the table unboxes null and throws
		// NullPointerException.
		return (byte) (meanByte | meanCodeHT.get(meanString) << (moveTimes * 2));
	}

	// 根据长度判断传的字节长度
	public int getColLen(int len) {
		// A length of 65535 still uses 2 bytes; 65536 uses 4.
		if (len > 65535) {
			return 4;
		} else {
			return 2;
		}
	}

	// 根据长度将相应的标志进行处理
	public String getColMeanCode(long colLen, boolean isNull) {
		String meanCode = null;
		// The high bit marks a length above 65535 and the low bit marks null: 00 is a short value,
		// 01 is null, 10 is a long value, and 11 is null with a long length.
		if (colLen > 65535) {
			if (isNull) {
				meanCode = "11";
			} else {
				meanCode = "10";
			}
		} else {
			if (isNull) {
				meanCode = "01";
			} else {
				meanCode = "00";
			}
		}
		return meanCode;
	}
}
