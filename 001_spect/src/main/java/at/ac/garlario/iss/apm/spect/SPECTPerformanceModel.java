/*
 * Estimates the runtime of a SPECT reconstruction job from a request descriptor and a machine
 * description, and returns the result as a serialised PerformanceDescriptor.
 * getPerformanceEstimate reads the node count through getNumOfNodes and parses the request
 * parameters. It then builds an equivalent area from Gaussian spread geometry over the middle
 * plane and the remaining chords, and turns that into an element count. Matrix, rearrange,
 * iteration, fixed and file time terms are scaled by the constant fields and summed. main
 * round-trips a sample 8-node request through toString and prints the estimate.
 */
package at.ac.garlario.iss.apm.spect;

import at.ac.garlario.iss.apm.PerformanceModel;
import at.ac.garlario.iss.descriptors.qos.PerformanceDescriptor;
import at.ac.garlario.iss.descriptors.qos.PerformanceDescriptorImpl;
import at.ac.garlario.iss.descriptors.qos.RequestDescriptor;
import at.ac.garlario.iss.descriptors.qos.RequestDescriptorImpl;

public class SPECTPerformanceModel implements PerformanceModel {

	// Define parameters
	private final int no_subsets = 4;
	private final int no_slices = 7;

	// Timing constants
	private final double VSCC_1 = 53.0;
	/**
	 * VSCC_2 scales the per-slice element term of each subset pass, VSCC_4 the per-slice image
	 * term, and VSCC_5 is added once as a fixed cost.
	 */
	private final double VSCC_2 = 132.0; 
	private final double VSCC_3 = 0.033;
	private final double VSCC_4 = 1.0;
	private final double VSCC_5 = 3.5;
	private final double VSCC_rearrange = 35.0;
	private final double VSCC_matrix_1 = 328.3;
	private final double VSCC_matrix_2 = 40.0;  
	private final double VSCC_matrix_comm = 5.0; 
	private final double VSCC_file = 13.0;   
         
	/**
	 * Takes the text after the first number-of-nodes tag up to the next closing tag and trims it,
	 * so main's descriptor yields 8; non-numeric content throws NumberFormatException.
	 */
	private int getNumOfNodes(String machineDesc){
		int first = machineDesc.indexOf("<number-of-nodes>");
		String submachineDesc = machineDesc.substring(first+"<number-of-nodes>".length());
		String number = submachineDesc.substring(0,submachineDesc.indexOf("</")).trim();
		return Integer.parseInt(number);
	}

	public String getPerformanceEstimate (String reqDesc, String machineDesc){
		
		final int noNodes = getNumOfNodes(machineDesc);

		RequestDescriptor requestDescriptor = new RequestDescriptorImpl(reqDesc);
		
		// Each parameter arrives as a string and is parsed with Double.parseDouble, so a
		// non-numeric value throws NumberFormatException before any arithmetic runs.
		double ITERATIONS      = Double.parseDouble(requestDescriptor.getPerformanceParameter("NumberOfIterations")); // No. of iterations to perform
		double RADIUS          = Double.parseDouble(requestDescriptor.getPerformanceParameter("Radius")); // Scanner radius
                double THRESHOLD  = Double.parseDouble(requestDescriptor.getPerformanceParameter("Threshold"));
		double SIGMA         = Double.parseDouble(requestDescriptor.getPerformanceParameter("ModelSlope"));
		double DX                = Double.parseDouble(requestDescriptor.getPerformanceParameter("DX"));
		double DY                = Double.parseDouble(requestDescriptor.getPerformanceParameter("DY"));
		double DZ                = Double.parseDouble(requestDescriptor.getPerformanceParameter("DZ"));

		double NSL       = Double.parseDouble(requestDescriptor.getPerformanceParameter("NumberOfSlices")); // size of recon.
		double NPROJ     = Double.parseDouble(requestDescriptor.getPerformanceParameter("NumberOfProjections"));
		double NX              = Double.parseDouble(requestDescriptor.getPerformanceParameter("NX"));
                Double.parseDouble(requestDescriptor.getPerformanceParameter("NY"));
                                                                
	// Equivalent area of the middle plane
         double qe0 = DX * DY; // equivalent area of one pixel
         // Spread grows linearly with distance: with main's values (half width 282.88) sigmamax is
         // about 2.22 at the near edge, sigmaave 5.97 at the centre and sigmamin 9.72 at the far
         // edge.
         double sigmamax = (SIGMA*DX* (RADIUS-0.5*NX*DX));
         double sigmaave = (SIGMA*DX* (RADIUS));
         double sigmamin = (SIGMA*DX*(RADIUS+0.5*NX*DX));
         // Distance at which a Gaussian of that sigma falls to THRESHOLD; it is real only for
         // THRESHOLD between 0 and 1, and a threshold of 1e-4 gives a factor of about 4.29, so
         // zave is about 25.6.
         double zmax=Math.sqrt(Math.log(THRESHOLD)*-2*sigmamax*sigmamax);
         double zave=Math.sqrt(Math.log(THRESHOLD)*-2*sigmaave*sigmaave);
         double zmin=Math.sqrt(Math.log(THRESHOLD)*-2*sigmamin*sigmamin);
         // Angle in degrees whose sine is zmin over the far-edge distance, about 3.26 degrees for
         // main's values (41.7 / 732.9).
         double ave_big=Math.asin(zmin/(RADIUS+0.5*NX*DX))*(180/Math.PI);

         // Law of sines on the reconstruction circle; because sin(90+a) equals sin(90-a), gama_big
         // and gama_small come out equal (about 5.19 degrees), and only the alpha values differ by
         // plus or minus ave_big.
         double gama_big = Math.asin(Math.sin(Math.PI/2 + ave_big*(Math.PI/180))*zave/(NX*DX/2))*(180/Math.PI);
         double alpha_big = gama_big + ave_big;
         double gama_small = Math.asin(Math.sin(Math.PI/2 - ave_big*(Math.PI/180))*zave/(NX*DX/2))*(180/Math.PI);
         double alpha_small = gama_small - ave_big;
         // Sum of two circular sectors, r squared times pi times alpha over 360, plus two
         // triangles of sides r and zave; the total is doubled in qe_big.
         double qei_big=(Math.PI*((NX*DX/2)*(NX*DX/2))*alpha_big/360)+(0.5*(NX*DX/2)*zave*Math.sin(Math.PI/2 - alpha_big*(Math.PI/180)))+(Math.PI*((NX*DX/2)*(NX*DX/2))*alpha_small/360)+(0.5*(NX*DX/2)*zave*Math.sin(Math.PI/2 - alpha_small*(Math.PI/180)));
         double qe_big = qei_big*2;// standard

         // neighbouring planes at one, two and three pixel widths
         double zave_2=Math.sqrt(zave*zave-DX*DX);
         // Depth left at one, two and three pixel widths off the middle plane; the result is NaN
         // if zave is below that offset.
         double zave_4=Math.sqrt(zave*zave-2*DX*(2*DX));
         double zave_6=Math.sqrt(zave*zave-3*DX*(3*DX));

         double gama_big2 = Math.asin(Math.sin(Math.PI/2 + ave_big*(Math.PI/180))*zave_2/(NX*DX/2))*(180/Math.PI);
         double alpha_big2 = gama_big2 + ave_big;
         double gama_small2 = Math.asin(Math.sin(Math.PI/2 - ave_big*(Math.PI/180))*zave_2/(NX*DX/2))*(180/Math.PI);
         double alpha_small2 = gama_small2 - ave_big;
         double gama_big3 = Math.asin(Math.sin(Math.PI/2 + ave_big*(Math.PI/180))*zave_4/(NX*DX/2))*(180/Math.PI);
         double alpha_big3 = gama_big3 + ave_big;
         double gama_small3 = Math.asin(Math.sin(Math.PI/2 - ave_big*(Math.PI/180))*zave_4/(NX*DX/2))*(180/Math.PI);
         double alpha_small3 = gama_small3 - ave_big;
         double gama_big4 = Math.asin(Math.sin(Math.PI/2 + ave_big*(Math.PI/180))*zave_6/(NX*DX/2))*(180/Math.PI);
         double alpha_big4 = gama_big4 + ave_big;
	 double gama_small4 = Math.asin(Math.sin(Math.PI/2 - ave_big*(Math.PI/180))*zave_6/(NX*DX/2))*(180/Math.PI);
         double alpha_small4 = gama_small4 - ave_big;
          
	// Same sector-plus-triangle form, using the angles of the neighbouring planes.
	double qei2=(Math.PI*((NX*DX/2)*(NX*DX/2))*alpha_big2/360)+(0.5*(NX*DX/2)*zave*Math.sin(Math.PI/2 - alpha_big2*(Math.PI/180)))+(Math.PI*((NX*DX/2)*(NX*DX/2))*alpha_small2/360)+(0.5*(NX*DX/2)*zave*Math.sin(Math.PI/2 - alpha_small2*(Math.PI/180)));
	double qei3=(Math.PI*((NX*DX/2)*(NX*DX/2))*alpha_big3/360)+(0.5*(NX*DX/2)*zave*Math.sin(Math.PI/2 - alpha_big3*(Math.PI/180)))+(Math.PI*((NX*DX/2)*(NX*DX/2))*alpha_small3/360)+(0*(NX*DX/2)*zave*Math.sin(Math.PI/2 - alpha_small3*(Math.PI/180)));
	double qei4=(Math.PI*((NX*DX/2)*(NX*DX/2))*alpha_big4/360)+(0.5*(NX*DX/2)*zave*Math.sin(Math.PI/2 - alpha_big4*(Math.PI/180)))+(Math.PI*((NX*DX/2)*(NX*DX/2))*alpha_small4/360)+(0*(NX*DX/2)*zave*Math.sin(Math.PI/2 - alpha_small4*(Math.PI/180)));

	 // Each neighbouring plane is counted four times.
	 double qe_middle = qe_big+4*qei2+4*qei3+4*qei4;

         // accumulated equivalent area of the remaining voxel planes
         double qe_planes=0;
         // Half a pixel, so a_lab is measured to pixel centres.
         double e=(DX/2);


         // Walks the chords of one half of the circle; NX of 128 gives 63 steps, and y falls from
         // about 282.8 at i=1 to about 35.3 at i=63.
         for (int i=1;i<=NX/2-1;i++){
            double a_lab=e+(i*DX);
            double y=Math.sqrt((NX/2)*DX*((NX/2)*DX)-a_lab*a_lab);
            sigmamax = SIGMA*DX*(RADIUS-y);
            sigmaave = SIGMA*DX*(RADIUS);
            sigmamin = SIGMA*DX*(RADIUS+y);
	    // The spreads are recomputed with the chord half-length y in place of the half width.
	    zmax=Math.sqrt(-((Math.log(THRESHOLD)*2*sigmamax*sigmamax)));
	    zave=Math.sqrt(-((Math.log(THRESHOLD)*2*sigmaave*sigmaave)));
	    zmin=Math.sqrt(-((Math.log(THRESHOLD)*2*sigmamin*sigmamin)));
//equivalent area of the plane and of its neighbours at one, two and three pixel widths
double  zmin_2,zmax_2 ,zmin_4,zmax_4,zmin_6,zmax_6;
	
	     
           // Each zmin_k is set to 0 when zmax is below k pixel widths, so its square root never
           // goes negative; zmax_k is unguarded, but zmin is never below zmax here because y is
           // non-negative.
           if (zmax>=DX)
	{
	    zmin_2=Math.sqrt(zmax*zmax-DX*DX); // part two
	  }
	  else{
	    zmin_2=0;
	  }   
	    
	 zmax_2=Math.sqrt(zmin*zmin-DX*DX);
	 
	 if (zmax>=2*DX)
	{
	    zmin_4=Math.sqrt(zmax*zmax-2*DX*(2*DX)); //part three
	  }
	  else{
	    zmin_4=0;
	  }   

	  zmax_4=Math.sqrt(zmin*zmin-2*DX*(2*DX));

          if (zmax>=3*DX)
	{
	    zmin_6=Math.sqrt(zmax*zmax-3*DX*(3*DX)); // part four
	  }
	  else{
	    zmin_6=0;
	  }   
	  
	 zmax_6=Math.sqrt(zmin*zmin-3*DX*(3*DX)); 
	  
	  
        // Chord length 2y times the summed depths of the plane and its three neighbours on both
        // sides.
        qe_planes += 2*y*(zmax+zmin+zmin_2+zmax_2+zmin_4+zmax_4+zmin_6+zmax_6);
	     }
	   
	   
	  
         // Middle plane counted twice and chord planes four times, repeated for every projection.
         double equiv_voxplane = (2*qe_middle+4*qe_planes)*NPROJ; // Equivalent area over all projections

// Equivalent number of elements (-i.e. LORs -lines-of response- ) per slice.
          double number_of_elements = (equiv_voxplane)/qe0*0.88;  
          // With main's values this is (64/8+6)/128, about 0.109; a single node is set to 1.0
          // instead of 70/128.
          double sld_per_pe = (NSL/noNodes+6.0)/128.0; // slices allocated to individual pe, when using pseudo-slices (padded with 3 slices on either side)
          if (noNodes == 1){
             sld_per_pe = 1.0;
          }
          double sls_per_pe   = NSL/noNodes/128.0;            // slices allocated to individual pe
          // Each quantity is divided by a fixed reference; main gives proj_per_node_120 = 0.5 and
          // number_per_node_128 = 1.
          double elements_per_node_128 = number_of_elements/7.5318796e7;
          double proj_per_node_120     = NPROJ/120.0;
          double number_per_node_128   = NX/128.0;
          double comm_overhead = noNodes/8.0; 
          if (noNodes == 1)
             comm_overhead = 0.0;
          // Four for 8 nodes and zero on a single node, so the matrix communication term grows
          // with the node count.
          double comm_matrix_ovhd = noNodes/2.0;
          if (noNodes == 1)
             comm_matrix_ovhd = 0.0;

          // time for matrix calculation
	 double  matrixTime  = (VSCC_matrix_1*proj_per_node_120*number_per_node_128*number_per_node_128
		  *number_per_node_128/noNodes)+(VSCC_matrix_comm*comm_matrix_ovhd*proj_per_node_120*number_per_node_128*number_per_node_128)
		  +(VSCC_matrix_2*proj_per_node_120*number_per_node_128*number_per_node_128
		                        *number_per_node_128);
	 // For main's values the matrix terms are 20.52 + 10 + 20, and adding this 17.5 gives 68.02;
	 // only the first term shrinks as nodes are added.
	 double rearrangeTime=                              ((VSCC_rearrange)*proj_per_node_120*number_per_node_128*number_per_node_128);

	 matrixTime=matrixTime+rearrangeTime;

	 // Every iteration runs no_subsets passes, so main multiplies the per-pass cost by 20.
	 double iterationTime=(ITERATIONS*no_subsets*(((VSCC_1*sld_per_pe*elements_per_node_128) + 
                (VSCC_2*elements_per_node_128*sls_per_pe) +
                (VSCC_4*(NSL/128.0)*number_per_node_128*number_per_node_128))));
		double exec_time = matrixTime+VSCC_5+iterationTime; 

	    // For main's values this is 13 * 0.5 * 1 = 6.5.
	    double fileTime =(VSCC_file*(NSL/128.0)*number_per_node_128*number_per_node_128);
                  exec_time=exec_time+fileTime;
	
/* create a PerformanceDescriptor object and set the runtime value */
		 PerformanceDescriptor perfDesc = new PerformanceDescriptorImpl();
		 // Only the runtime is set on the descriptor before it is serialised.
		 perfDesc.setRuntime(exec_time);
/* return the serialisation of the PerformanceDescriptor object */		 
		 return perfDesc.toString();
	  
	  }
	
	/**
	 * The request is serialised with toString and parsed again by getPerformanceEstimate, so this
	 * exercises the string round trip as well as the model.
	 */
	public static final void main(String[] args){
		PerformanceModel pm = new SPECTPerformanceModel();
		RequestDescriptor requestDescriptor = new RequestDescriptorImpl();
		requestDescriptor.setPerformanceParameter("NumberOfIterations", "5");
		requestDescriptor.setPerformanceParameter("Radius", "450.0");
		// 10e-5 parses as 1e-4.
		requestDescriptor.setPerformanceParameter("Threshold", "10e-5");
		requestDescriptor.setPerformanceParameter("ModelSlope", "0.003");
		requestDescriptor.setPerformanceParameter("DX", "4.42");
		requestDescriptor.setPerformanceParameter("DY", "4.42");
		requestDescriptor.setPerformanceParameter("DZ", "4.42");
		requestDescriptor.setPerformanceParameter("NumberOfSlices", "64");
		requestDescriptor.setPerformanceParameter("NumberOfProjections", "60");
		requestDescriptor.setPerformanceParameter("NX", "128");
		requestDescriptor.setPerformanceParameter("NY", "128");
				
		String machineDescriptor = "<machine-descriptor><number-of-nodes>8</number-of-nodes></machine-descriptor>";
		System.out.println("Bevor perfmodel ...");
		String ret = pm.getPerformanceEstimate(requestDescriptor.toString(),machineDescriptor);
		System.out.println("Return:\n"+ret);
		
	}
	
}
