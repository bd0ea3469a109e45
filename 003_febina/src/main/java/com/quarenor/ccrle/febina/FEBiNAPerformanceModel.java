package com.quarenor.ccrle.febina;

import at.ac.garlario.iss.apm.PerformanceModel;
import at.ac.garlario.iss.descriptors.qos.PerformanceDescriptor;
import at.ac.garlario.iss.descriptors.qos.PerformanceDescriptorImpl;
import at.ac.garlario.iss.descriptors.qos.RequestDescriptor;
import at.ac.garlario.iss.descriptors.qos.RequestDescriptorImpl;

import java.io.FileWriter;

public class FEBiNAPerformanceModel implements PerformanceModel {
    static final int ntypes=5;
    static final double Memory[]={4.0,  18.0,   37.0,   123.0,   6.0};  //memory needed per element type, summed and scaled to GByte
    static final int    NNZ[]   =        {35      ,242    ,536    ,2245     ,56};  //number of non-zeros per element of each type

    static final int nnp=2;  // number of processes per node
    static final double max_mem_per_process=1.8;  // maximum memory consumption per process in GByte
       static final double Time_Intercept[]  ={ 74.200,   214.379,  216.850,   95.420    ,-475.000};  //constant time coefficient per nonzero

       static final double Time_Slope[]= {  0.000106000, 0.00002666906, 0.000017200, 0.000066400,  0.000164700};        //time coefficient per nonzero per process

    static final double D_par_factor[]={0.0078,0.0018,0,0,0};    // time factor per element, divided by the number of nodes, for determining maps and reference nodes
    static final double D_ser_factor[]={0.0001,0.00005,0,0,0};   // serial time factor per element for determining maps and reference nodes
    static double MemSafety=25.0;  // safety margin for memory in percent
    static double TimeSafety=0;    // safety margin for time in percent (not applied)

    public FEBiNAPerformanceModel() {
    }

    /**
     * Reads the text after the first number-of-nodes tag up to the next closing tag, which must be
     * an integer.
     */
    private int getNumOfNodes(String machineDescriptor) {
        int locNN = machineDescriptor.indexOf("<number-of-nodes>");
        String  nnodesStr =  machineDescriptor.substring(locNN+"<number-of-nodes>".length());
        int locNNend = nnodesStr.indexOf("</");
        nnodesStr = nnodesStr.substring(0,locNNend).trim();
        return Integer.parseInt(nnodesStr);
    }


    public String getPerformanceEstimate(String requestDescriptor, String machineDescriptor) {
       //Get performance parameters from request descriptor XML-String

        int np,nnodes;
        long nnz;
        double pertime ;
        int nelems[]={0,0,0,0,0};

        //To start with, number of points and actual number of elements are needed
        RequestDescriptor request=new RequestDescriptorImpl(requestDescriptor);
        int numberpoints = Integer.parseInt(request.getPerformanceParameter("NumberOfPoints"));
        for (int e_type=0;e_type<ntypes;e_type=e_type+1) {
            nelems[e_type]=Integer.parseInt(request.getPerformanceParameter("NumberElementsOfType"+e_type));
         }
         String solver     =request.getPerformanceParameter("SolverType");
         double solver_tol =Double.parseDouble(request.getPerformanceParameter("SolverTolerance"));

       // Open debug file

           FileWriter DebugFile=null;
           try {
           DebugFile= new FileWriter("/tmp/FEBINAPerformanceModel_DebugFile.txt");
           } catch(Exception e) {System.out.println("Can not open debug file /tmp/FEBINAPerformanceModel_DebugFile.txt"); }
           // If the file could not be opened, DebugFile is null and each write's exception is
           // swallowed, so logging never stops the estimate.
           try {DebugFile.write("First entry into the FEBINA Performance Model Debug File \n");} catch(Exception e) {} 

        //Get number of nodes from machine descriptor XML-String. Assume that 2 processes run on each node
        try {nnodes = getNumOfNodes  (machineDescriptor);} catch(RuntimeException e) {try {DebugFile.close();} catch(Exception e2) {} throw e;}
        try {DebugFile.write("getNumOfNodes(machineDesc) returned nnodes="+Integer.toString(nnodes)+". \n");} catch(Exception e) {} 
        
        np=nnp*nnodes;
        // get memory requirement
        double mem_mb=0;
        for(int i=0;i<ntypes;i++){mem_mb=mem_mb+Memory[i]*nelems[i];}
        // Summed element memory is divided by 1048576 and then raised by MemSafety. For example,
        // 1,000,000 type-0 elements give 4,000,000/1048576 ≈ 3.81, times 1.25 ≈ 4.77 GByte.
        mem_mb=(mem_mb/1048576)*(1+MemSafety/100);
        try {DebugFile.write("Computed Memory Requirement is "+Double.toString(mem_mb)+" GByte \n");} catch(Exception e) {} 
        
        
        // The limit is np*max_mem_per_process, e.g. 4*1.8 = 7.2 GByte for 2 nodes. Exceeding it
        // reports an infinite runtime and skips the time model.
        if (mem_mb>np*max_mem_per_process){pertime=Double.POSITIVE_INFINITY;}
        else {
        // get time 
            double total_time = 0.0;
            double log_time = 0.0;
            long total_nnz=0;
            for(int i=0;i<ntypes;i++) {
               nnz = (long)NNZ[i] * nelems[i];
               total_time += (Time_Intercept[i] + Time_Slope[i]*((double)nnz/np))*nnz;	

               total_nnz += nnz;
            }
            // Average time per nonzero, weighted by each type's nonzeros. With all element counts
            // zero this is 0.0/0.0, giving NaN.
            log_time = total_time/total_nnz ;
            // correction for tolerance	
             solver_tol = Math.log(solver_tol)/Math.log(10);
             log_time = log_time*Math.pow(10, -0.8289 - 0.0423*solver_tol + 0.0170*(solver_tol)*(solver_tol) );
             try {DebugFile.write("Computed FEBINA time is "+Double.toString(log_time)+" sec \n");} catch(Exception e) {} 
        // add time for search
    
             int anyelements=0; 
             // Search time is added only when element types 2 to 4 are all absent.
             for(int i=2;i<ntypes;i++){if (nelems[i]>0) anyelements=anyelements+1;}  
            if (anyelements==0) {      // DRAMA assumes there are only Hexe8 or Tet4 elements.

               double DRAMA_time=0,d_time=0;		
               int nelems_total=0;
               for(int i=0;i<ntypes;i++){
                   nelems_total=nelems_total+nelems[i];
               // time for determining maps and reference nodes
                   d_time=((double)nelems[i]*nelems[i]*(D_par_factor[i]/nnodes+D_ser_factor[i]));
                   DRAMA_time=DRAMA_time+d_time;
                   }
                   try {DebugFile.write("Computed DRAMA time is "+Double.toString(DRAMA_time/nelems_total)+" sec \n");} catch(Exception e) {} 
               log_time=log_time+DRAMA_time/nelems_total;
            }	
            pertime=log_time;
      }
        // create output string
        PerformanceDescriptor perf = new PerformanceDescriptorImpl();
        perf.setRuntime(pertime);
        try {DebugFile.close();} catch(Exception e) {} 
        return perf.toString();
    }
}
