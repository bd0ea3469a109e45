package uk.ac.calrolor.itinnovation.gemss.applications.performance.rapt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.iharder.Base64;

public class RaptMetadata implements Serializable {
  
  private static Logger mlogger = Logger.getLogger("uk.ac.calrolor.itinnovation.gemss.applications.performance.rapt");
  
  private Properties props;
  private String sessionName;
  private String dataDir;
  private String sessionDir;
  private RaptWorkload work;
  
  public RaptMetadata(String sessionName, String dir, String propName)
  {
    try {
      this.sessionName = sessionName;
      dataDir=dir;
      sessionDir=dir+System.getProperty("file.separator")+sessionName;
      props = readProps(propName);
      work = new RaptWorkload(sessionDir);
    } catch (Exception ex) {
      mlogger.log(Level.SEVERE,"Performance model init error",ex);
      throw new RuntimeException("Performance model: "+ex.getMessage(),ex);
    } catch (Throwable th) {
      mlogger.log(Level.SEVERE,"Performance model init error",th);
      throw new RuntimeException(th.getMessage(),th);
    }
  }
  
  public Properties readProps(String filename)
  {
    Properties props = new Properties();
    try (FileInputStream is = new FileInputStream(filename)) {
      props.load(is);
    } catch (FileNotFoundException fnfe) {
      String msg = "Performance model: Error cannot locate properties file "+fnfe.getMessage();
      mlogger.log(Level.SEVERE,"File not found",fnfe);
      throw new RuntimeException(msg,fnfe);
    } catch (Exception e) {
      String msg = "Error opening properties file '"+filename+"': "+e.getMessage();
      mlogger.log(Level.SEVERE,"Performance model: readProps error",e);
      throw new RuntimeException(msg,e);
    } catch (Throwable th) {
      mlogger.log(Level.SEVERE,"Performance model: readProps error",th);
      throw new RuntimeException(th.getMessage(),th);
    }
    return props;
  } //End Of ReadProperties
  
  // Not implemented; only logs a warning
  public void getShot()
  {
    mlogger.log(Level.WARNING,"Performance model: getShots called but not implemented");
  }
  
  public void updateJobDesc(String config) {
    String line = config;
    try {
      Pattern p = Pattern.compile("^(.*"+sessionName+")\\.conf$");
      Matcher m = p.matcher(line);
      String configWL;
      
      if (m.find()) {
        configWL = m.group(1)+"-rd.xml";
      } else {
        configWL = sessionDir+System.getProperty("file.separator")+sessionName+"-rd.xml";
      }
      
      mlogger.log(Level.INFO,"Performance model: Store wl object under: "+configWL);
      
      // Store the base64 encoded workload to the appropriate place
      storeToRequestDescriptor(configWL);
      // with "\" should add additional "\"
      line = configWL;
      p = Pattern.compile("\\\\");
      m = p.matcher(line);
      configWL = m.replaceAll("\\\\\\\\");
      
      OutputStream fout = new FileOutputStream(config,true); // appends to the specified config file
      OutputStream bout = new BufferedOutputStream(fout);
      OutputStreamWriter out = new OutputStreamWriter(bout);
      
      out.write(
              "\n" +
              "#Request descriptor file name entry automatically added by the RAPT grid client metadata [do not edit]\n" +
              "requestDescFilename="+configWL+"\n"
              );
      out.flush();
      out.close();
    } catch (Exception ex) {
      String msg = "Error updating job description: "+ex.getMessage();
      mlogger.log(Level.SEVERE,"Performance model: updateJobDesc failed",ex);
      throw new RuntimeException(msg,ex);
    } catch (Throwable th) {
      mlogger.log(Level.SEVERE,"Performance model: updateJobDesc failed",th);
      throw new RuntimeException(th.getMessage(),th);
    }
  }
  
  public void storeToFile(String filename)
  {
    try {
      // Write serialized work load
      mlogger.log(Level.INFO,"Performance model: storing RaptWorkload metadata object to "+filename+".wl");
      ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(filename+".wl"));
      out.writeObject(work);
      out.close();
      
      // write base64 encoded workload wrapped in xml
      mlogger.log(Level.INFO,"Performance model: storing RaptWorkload object to "+filename+".wlb64");
      String encodedWork = Base64.encodeObject(work);
      File outFile = new File(filename+".wlb64");
      FileWriter fw = new FileWriter(outFile);
      
      String reqDesc = requestDescriptorXMLWrapper(encodedWork);
      fw.write(reqDesc);
      fw.close();
    } catch (IOException ex) {
      String msg = "Error storing data to file '"+filename+"': "+ex.getMessage();
      mlogger.log(Level.SEVERE,"Performance model: storeToFile IO error",ex);
      throw new RuntimeException(msg,ex);
    } catch (Throwable th) {
      mlogger.log(Level.SEVERE,"Performance model: storeToFile error",th);
      throw new RuntimeException(th.getMessage(),th);
    }
  }
  
  public String requestDescriptorXMLWrapper(String strWorkObj){
    try {
    String pre =
            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?> "+
            "<RequestDescriptor>\n"+
            "    <RequestInfo>\n"+
            "        <ServiceCategory>serviceCategory</ServiceCategory>\n"+
            "    </RequestInfo>\n"+
            "    <PerformanceParameters>\n"+
            "        <PerformanceParameter>\n"+
            "            <Name>RaptParam</Name>\n"+
            "            <Value>";
    String post =
            "</Value>\n"+
            "        </PerformanceParameter>\n"+
            "    </PerformanceParameters>\n"+
            "</RequestDescriptor>";
    
    return (pre+strWorkObj+post);
    } catch (Throwable th) {
      mlogger.log(Level.SEVERE,"Performance model: requestDescriptorXMLWrapper error",th);
      throw new RuntimeException(th.getMessage(),th);
    }
  }
  
  public void storeToRequestDescriptor(String filename)
  {
    try {
      // write base64 encoded workload wrapped in xml
      mlogger.log(Level.INFO,"Performance model: storing RaptWorkload object to "+filename);
      String encodedWork = Base64.encodeObject(work);
      File outFile = new File(filename);
      FileWriter fw = new FileWriter(outFile);
      
      String reqDesc = requestDescriptorXMLWrapper(encodedWork);
      fw.write(reqDesc);
      fw.close();
    } catch (IOException ex) {
      String msg = "Error storing data to file '"+filename+"': "+ex.getMessage();
      mlogger.log(Level.INFO,"Performance model: storeToRequestDescriptor IO error",ex);
      throw new RuntimeException(msg,ex);
    } catch (Throwable th) {
      mlogger.log(Level.SEVERE,"Performance model: storeToRequestDescriptor error",th);
      throw new RuntimeException(th.getMessage(),th);
    }
  }
  
  public void writeXML()
  {
    try (OutputStreamWriter out = new OutputStreamWriter(new BufferedOutputStream(
            new FileOutputStream(sessionDir+System.getProperty("file.separator")+sessionName+".xml")), "8859_1")) {
      
      
      out.write("<?xml version=\"1.0\" ");
      out.write("encoding=\"ISO-8859-1\"?>\r\n");
      out.write("<session>\r\n");
      out.write("   <sessionName>"+sessionName+"</sessionName>\r\n");
      out.write("   <application>"+props.getProperty("application")+"</application>\r\n");
      out.write("   <date>" + new Date()+"</date>\r\n");
      out.write("   <user>"+props.getProperty("user")+"</user>\r\n");
      out.write("   <organisation>"+props.getProperty("organisation")+"</organisation>\r\n");
      out.write("   <summary/>\r\n\r\n");
      out.write("   <sessionConf>"+props.getProperty("homeDir")+System.getProperty("file.separator")+"raptSession"+System.getProperty("file.separator")+sessionName+".conf</sessionConf>\r\n");
      out.write("   <inputURI>"+dataDir+System.getProperty("file.separator")+sessionName+"_in.zip</inputURI>\r\n");
      out.write("   <outputURI>"+dataDir+System.getProperty("file.separator")+sessionName+"_out.zip</outputURI>\r\n");
      out.write("   <parameters/>\r\n");
      
      out.write("   <numberOfPhotons>"+work.getPhotons()+"</numberOfPhotons>\r\n");
      out.write("   <numberOfBatches>"+work.getBatches()+"</numberOfBatches>\r\n");
      out.write("   <multiplicity>"+work.getMultiplicity()+"</multiplicity>\r\n\r\n");
      out.write("   <parameters/>\r\n\r\n");
      
      List ar = work.getShots();
      
      for (int i=0;i<ar.size();i++) {
        RaptShot rs = (RaptShot)ar.get(i);
        out.write("   <shot>\r\n");
        out.write("      <beams>"+rs.getBeams()+"</beams>\r\n");
        out.write("      <isocentre>\r\n");
        float[] f = rs.getIsocentre();
        out.write("         <x>"+f[0]+"</x>\r\n");
        out.write("         <y>"+f[1]+"</y>\r\n");
        out.write("         <z>"+f[2]+"</z>\r\n");
        out.write("      </isocentre>\r\n");
        out.write("      <gamma>"+rs.getGamma()+"</gamma>\r\n");
        out.write("      <helmet>"+rs.getHelmet()+"</helmet>\r\n");
        out.write("      <geometry/>\r\n");
        out.write("   </shot>\r\n\r\n");
      }
      
      out.write("   <signature/>\r\n\r\n");
      out.write("</session>\r\n");
      
      out.flush();
      
    } catch (IOException ex) {
      String msg = "Error writing XML: "+ex.getMessage();
      mlogger.log(Level.INFO,"Performance model: writeXML IO error",ex);
      throw new RuntimeException(msg,ex);
    } catch (Throwable th) {
      mlogger.log(Level.SEVERE,"Performance model: writeXML error",th);
      throw new RuntimeException(th.getMessage(),th);
    }
  }
  
  public void compressInput()
  {
    // The contents of the session directory are compressed into sessionName+"_in.zip",
    // located in the data directory.
    try {
      zipSession(sessionDir+"_in.zip", sessionDir);
    } catch (Throwable th) {
      mlogger.log(Level.SEVERE,"Performance model: compressInput error",th);
      throw new RuntimeException(th.getMessage(),th);
    }
  }
  
  // Zips the plain files of a directory (no subdirectories) into the given zip file.
  public  void zipSession(String zipName, String zipDir)
  {
    File file = new File(zipDir);
    try {
      FileOutputStream fos = new FileOutputStream(zipName);
      ZipOutputStream zos = new ZipOutputStream(fos);
      File[] fileList = file.listFiles();
      for(int i=0; i < fileList.length; i++) {
        if(fileList[i].isFile()) {
          String fileName = fileList[i].getName();
          String filePath = fileList[i].getPath();
          
          String relPath = null;
          if (filePath.startsWith(sessionDir)) {
            int root_length = sessionDir.length() + 1;
            relPath = filePath.substring(root_length);
          }
          
          if (relPath == null) {
            throw new IOException("I have a null relative path!");
          }
          
          FileInputStream fis =  new FileInputStream(filePath);
          BufferedInputStream bis = new BufferedInputStream(fis);
          ZipEntry fileEntry = new ZipEntry(fileName);
          zos.putNextEntry(fileEntry);
          byte[] data = new byte[1024];
          int byteCount;
          while ((byteCount = bis.read(data, 0,1024))> -1) {
            zos.write(data, 0, byteCount);
          }
          bis.close();
        } // Do not expect to have any subdirectories
      }
      zos.flush();
      zos.close();
      fos.close();
    } catch (IOException ex) {
      String msg = "Zipping files error: "+ex.getMessage();
      mlogger.log(Level.INFO,"Performance model: zipsession IO error",ex);
      throw new RuntimeException(msg,ex);
    } catch (Throwable th) {
      mlogger.log(Level.SEVERE,"Performance model: zipsession error",th);
      throw new RuntimeException(th.getMessage(),th);
    }
    
  }
  
  public  static void main (String[] args) {
    String propertiesName="props.txt";
    String dir = "data";
    String sessionName="new";
    String config = "data";
    int i=0;
    while (i < args.length && args[i].startsWith("-")) {
      String arg = args[i++];
      
      if (arg.equals("-dir")) {
        if (i < args.length)
          dir = args[i++];
        else
          System.err.println("-dir requires a directory name");
      } else if (arg.equals("-n")) {
        if (i < args.length)
          sessionName = args[i++];
        else
          System.err.println("-n requires a session name");
      } else if (arg.equals("-p")) {
        if (i < args.length)
          propertiesName = args[i++];
        else
          System.err.println("-p requires a properties name");
      } else if (arg.equals("-c")) {
        if (i < args.length)
          config = args[i++];
        else
          System.err.println("-c requires config file");
      } else {
        System.err.println("unknown argumnet");
        System.exit(1);
      }
    }
    
    if (i != args.length) {
      System.err.println("Usage: -n session name  -p properties file [-dir directory]");
      System.exit(1);
    }
    // Initiate RaptMetadata object
    RaptMetadata rm = new RaptMetadata(sessionName,dir,propertiesName);
    // Create the XML file
    rm.writeXML();
    // Store the binary descriptor
    rm.storeToFile(dir+System.getProperty("file.separator")+sessionName+System.getProperty("file.separator")+sessionName);
    // update job in relation to specified config file
    rm.updateJobDesc(config);
    // create the input data
    rm.compressInput();
  }
  
}
