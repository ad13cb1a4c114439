/*
 * Looks up attribute values for a batch of user ids through an AuthenticatorClient and turns the
 * resulting lines into text or table rows. The file entry point reads the input twice, once for
 * the attrList= line naming the attributes and once for the id lines. It then hands both to the
 * list-based execute, which asks getUserAttrs about each id and writes one line per hit. The parse
 * methods split such lines into key=value tokens and build a DefaultTableModel whose columns come
 * from the first record's keys.
 */
package ca.bellevia.security.chron;

import ca.bellevia.security.client.AuthenticatorClient;
import ca.bellevia.security.servlets.services.AccessControlResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class BatchGetAttrs {
	
	/**
	 * This is the full response text that getUserAttrs treats as a hit with nothing in it. It is
	 * the "0&&" prefix directly followed by the "&@" suffix.
	 */
	private static final String EMPTY = "0&&&@";
	private static final String ATTR_LIST = "attrList=";
	private static final String COMMENT = "#";	
	
	/**
	 * Returns false when there is no attrList= line or when any exception occurs. main turns the
	 * result into the exit status.
	 */
	public static boolean execute(File input, String output,  AuthenticatorClient client) {
		
		boolean rc = true;
		
		ArrayList userids = new ArrayList(5000);
		try {
			// The attribute line is found in a separate first pass, so it may sit anywhere in the
			// file, even after the ids.
			String attrList = getAttrList(input);
			
			if ("".equals(attrList)) {
				rc = false;
				return rc;
			}
			
			BufferedReader in = new BufferedReader(new FileReader(input));
			String line = "";
			
			while((line = in.readLine()) != null) {
				// Comment lines and the attribute line are the only lines skipped. Every other
				// line becomes an id, trimmed and lower-cased.
				if (line.startsWith(COMMENT) || line.startsWith(ATTR_LIST)) {
					continue;
				}
				userids.add(line.trim().toLowerCase());
				
			}
			
			in.close();
			
			rc = execute(userids,attrList,output, client);
			
		} catch (Exception e) {
			e.printStackTrace();	
			rc = false;
		}
		
		return rc;
	}
	
	/**
	 * Returns the text after the first line that starts with attrList=, so "attrList=cn~mail"
	 * gives "cn~mail". It returns "" when there is no such line or the file can't be read, since a
	 * read error is only printed.
	 */
	protected static String getAttrList(File input) throws Exception {
		
		String attrList = "";
		try {
			BufferedReader in = new BufferedReader(new FileReader(input));
			String line = "";
			
			while((line = in.readLine()) != null) {
				if (line.startsWith(ATTR_LIST)) {
					attrList = line.substring(ATTR_LIST.length());
					break;
				}
		
			}
			
			in.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return attrList;
	}

	/**
	 * Attribute names are separated by "~". Results are collected in memory, and the output file
	 * is opened only after every lookup has run.
	 */
	public static boolean execute(ArrayList userids,String attrList, String outputFileName, AuthenticatorClient client) {
		
		boolean rc = true;
		
		String[] attrs = attrList.split("~");
		
		try {
			StringBuffer buf = new StringBuffer(1024*1024);
			for(int i = 0; i < userids.size(); i++) {
				String userid = (String)userids.get(i);
				
				String value = getUserAttrs(userid,attrs,client);	
				
				// An empty result is retried once with the id upper-cased, since ids from the file
				// were lower-cased. Ids with no result either way are left out.
				if ("".equals(value)) {
					value = getUserAttrs(userid.toUpperCase(),attrs,client);
				}
				
				if (!"".equals(value)) {
					buf.append(value).append(System.getProperty("line.separator"));   
				}			
			}
			
			BufferedWriter out = new BufferedWriter(new FileWriter(outputFileName));
			out.write(buf.toString());
			out.flush();
			out.close();
			
		} catch (Exception e) {
			e.printStackTrace();
			rc = false;
		}
		
		return rc;
	}
	
	/**
	 * Runs the same lookups as the file variant but returns the lines as a list. An exception is
	 * printed, and the lines gathered so far are returned.
	 */
	public static ArrayList execute(ArrayList userids,String attrList, AuthenticatorClient client) {
		
		String[] attrs = attrList.split("~");
		
		return execute(userids,attrs,client);
		
	}
	
	public static ArrayList execute(ArrayList userids, String[] attrs,  AuthenticatorClient client) {
		
		ArrayList results = new ArrayList();
		
		try {
			for(int i = 0; i < userids.size(); i++) {
				String userid = (String)userids.get(i);
				
				String value = getUserAttrs(userid,attrs,client);	
				
				if ("".equals(value)) {
					value = getUserAttrs(userid.toUpperCase(),attrs,client);
				}
				
				if (!"".equals(value)) {
				    results.add(value);
				}			
			}

	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return results;
		
	}
	
	/**
	 * Returns "" when the code is not RC_OK or the reply equals EMPTY. Otherwise it strips the
	 * leading "0&&" and the trailing "&@", so "0&&abc&@" yields "abc".
	 */
	public static String getUserAttrs(String userid, String[] attrs, AuthenticatorClient client) {
		String value = "";
		
		AccessControlResponse response = client.getAttrs(userid, attrs);
		if (AccessControlResponse.RC_OK.equals(response.getRC()) && !EMPTY.equals(response.toString())) {
			String res = response.toString();
			value = res.substring("0&&".length(),res.length()-"&@".length());	
		} 	
		return value;
		
	}
	
    /**
     * Splits a record on "~" and drops the quote characters. A "~" inside double quotes becomes
     * '\0' before the split and is restored afterwards, so a=1~b="x~y" gives the tokens a=1 and
     * b=x~y.
     */
    public static ArrayList parse(String outputFormat) {
        
        StringBuffer buf = new StringBuffer();
        boolean quote = false;
        for(int i = 0; i < outputFormat.length(); i++) {
            char ch = outputFormat.charAt(i);
            
            if (ch == '"') {
                quote = !quote;
                continue;
            }
            
            // separators inside quotes are protected from the split below
            if (quote) {
                if (ch == '~') {
                    ch = '\0';
                }
            }
            
            buf.append(ch);
            
        }
        String[] attrs = buf.toString().split("~");
        ArrayList list = new ArrayList(attrs.length);
        for(int i = 0; i < attrs.length; i++) {
            list.add(attrs[i].replace('\0','~'));
        }
        
        return list;
    }
    
    
    /**
     * Column names are the keys of the first line, and that line is also added as the first data
     * row. Later rows are matched to columns by position, not by key.
     */
    public static DefaultTableModel parse(File fileName) throws Exception {
        BufferedReader in = new BufferedReader(new FileReader(fileName));
        
        String line = "";
        
        String[] columnIdentifers = null;
        DefaultTableModel data = new DefaultTableModel();
        
        while ((line = in.readLine()) != null) {
            
            ArrayList tokens = parse(line);
            if (columnIdentifers == null) {
                columnIdentifers = parseKeys(tokens);
                data.setColumnIdentifiers(columnIdentifers);      
            }
            
            data.addRow(parseData(tokens));   
        }

        in.close();
        
        return data;
       
    }
    
    
    public static DefaultTableModel parse(ArrayList records) throws Exception {
        
        String[] columnIdentifers = null;
        DefaultTableModel data = new DefaultTableModel();
        
        for(int i = 0; i < records.size(); i++) {
            
            ArrayList tokens = parse((String)records.get(i));
            if (columnIdentifers == null) {
                columnIdentifers = parseKeys(tokens);
                data.setColumnIdentifiers(columnIdentifers);      
            }
                        
            data.addRow(parseData(tokens));   
        }
 
        return data;
       
    }
    
    private static String[] parseKeys(ArrayList list) {
        String[] keys = new String[list.size()];
        for(int i = 0; i < list.size(); i++) {
            String s = (String)list.get(i);
            keys[i] = s.substring(0,s.indexOf("="));
        }
        
        return keys;
    }
    
    /**
     * The value is the text after the first "=". A token without "=" is kept whole, because
     * indexOf returns -1.
     */
    private static Vector parseData(ArrayList list) {
        Vector v = new Vector();
        
        for(int i = 0; i < list.size(); i++) {
            String s = (String)list.get(i);
            v.add(s.substring(s.indexOf("=") + 1));
        }
        
        return v;
    }
    
	
	/**
	 * Expects exactly two arguments, the input file and the output file name, and queries the
	 * CONTEXT_PROD server. The process exits with 0 on success and 1 on failure.
	 */
	public static void main(String[] args) {
				
		if (args.length != 2) {
			throw new IllegalArgumentException("usage: ca.bellevia.security.chron.SetsSynchro input_file_name output_file_name.");
		}
		
		File input = new File(args[0]);
		if (!input.exists()) {
			throw new IllegalArgumentException("Input file " + input.getAbsolutePath() + " doesn't exist.");
		}
		
		if (!input.canRead()) {
			throw new IllegalArgumentException("Input file " + input.getAbsolutePath() + " can't be read.");
		}
		
		String output = args[1];
		
		AuthenticatorClient client = new AuthenticatorClient(AuthenticatorClient.CONTEXT_PROD);
		
		if (execute(input, output, client)) {
			System.exit(0);
		} else {
			System.exit(1);
		}
		
	}

}
