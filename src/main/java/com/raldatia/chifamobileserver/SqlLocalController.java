/*
 * Serves the POST endpoint v1/sqlLocal for callers with role USER: it runs each posted SQL string
 * on a connection from ConnectionManager.getLocalInstance() and returns one list of row maps per
 * executed string. It rejects only strings that begin with delete. Unlike SqlController's helper,
 * fill keeps column labels in their original case.
 */
package com.raldatia.chifamobileserver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController 
@RequestMapping(value ="v1") 
public class SqlLocalController {

	@RequestMapping(method = RequestMethod.POST , value="/sqlLocal")
	@PreAuthorize("hasRole('USER')")
	public List<List<HashMap<String, String>>> sqlQuery(@RequestBody ArrayList<String> sql) throws SQLException{
		List<List<HashMap<String, String>>> results = new ArrayList<>(); 
		Connection conn = ConnectionManager.getLocalInstance().getConnection(); //get connection
		// The already-open connection is closed when the block exits.
		try (conn) {
			Statement stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY); 
			// The posted statements run in a read-only transaction: this endpoint only queries.
			conn.setReadOnly(true);
			sql.forEach((s)->{
				// The check uses the trimmed, lower-cased text, so " DELETE ..." is caught too;
				// return skips only this element.
				if(s.trim().toLowerCase().startsWith("delete")){
					System.out.println("delete query not accepted");
					return;
				}
				try {
					results.add(fill(stmt.executeQuery(s))); 
				} catch (SQLException e) {
					// Wrapped because the lambda cannot throw it. The unchecked exception is not
					// caught below, so the whole request fails.
					throw new RuntimeException(e);
				}
			});
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}


		return results;
	}

	private List<HashMap<String, String>> fill(ResultSet rs ) throws SQLException{
		List<HashMap<String ,String >> list = new ArrayList<HashMap<String, String>>();

		while(rs.next()){
			HashMap<String, String> row = new HashMap<>();
			for (int i = 1; i < rs.getMetaData().getColumnCount()+1; i++) {
				String s = rs.getString(rs.getMetaData().getColumnLabel(i)); 
				if(s != null)
					row.put(rs.getMetaData().getColumnLabel(i), s.trim());
			}
			list.add(row);
		}		

		return list;
	}

}
