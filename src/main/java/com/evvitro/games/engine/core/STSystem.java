package com.evvitro.games.engine.core;

public class STSystem {
	/**
	 * Performance is measured on a 0 to 1 scale.
	 */
	public static float currentPerformance 			 = 0.75f; //Performance score
	public static float currentPerformanceTarget 		 = 0.75f; //Target Performance score
	public static float performanceCorrectionSpeed = 0.025f; //Correction speed
	public static float performanceTestResultClamp = -1.0f;  //Clamped test result
	public static float performanceTestResultRaw 	 = -1.0f; 	//Raw test result


	//Methods
	public static void computePerformance(float score, float thresholdA, float thresholdB)
	{
	    //Map score linearly so that thresholdB gives 0 and thresholdA gives 1
	    currentPerformance = (score-thresholdB) / (thresholdA-thresholdB);
	}

}
