/*
 * Thresholds an 8-bit grayscale image in ImageJ by fitting Gaussian segments to its 256-bin
 * histogram. It picks the split that minimises an energy of the form sum of p(-ln p + 0.5
 * ln(2πe·variance)). A dialog chooses between an exhaustive search for one or two thresholds and
 * an iterative clustering that moves grey levels between clusters for any count. The thresholds
 * become a list of band borders, and each band (lo, hi] is shown as its own black-on-white image.
 * The threshold routines also fill resultMeans, resultW, resultNorm and maxDe, which hist reads
 * afterwards to draw the fitted curves, so hist must run after a threshold routine.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.gui.NewImage;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.AWTEvent;
import java.awt.Color;
import java.util.ArrayList;

/**
 * ImageJ calls setup once and then run; the fields below carry results from the threshold routines
 * to hist within that run.
 */
public class CEC_full_plugin implements PlugInFilter {
	
	// stores the original picture
	protected ImagePlus image;
	
	// results of the last thresholding, used for drawing the histogram
	double[] result;
    /**
     * Per fitted component these hold the mean grey level, the standard deviation (the square root
     * of the variance) and a weight. The weight is a pixel count in binaryCec, a fraction of all
     * pixels in binaryCec3 and a count divided by the tallest bin in binaryCec2.
     */
    double[] resultMeans;
    double[] resultW;
    double[] resultNorm;
    double[] resultSum;
    /**
     * Largest value of weight times normal density seen so far; hist divides by it so the highest
     * curve peak reaches the top row. It starts at 0 and the routines only ever raise it.
     */
    double maxDe = 0;
    
    
    // constants
    public static final String CEC = "CEC";
    /**
     * Method names are matched against the dialog choice with equals in run and runAlgorithm.
     */
    public static final String GREEDY = "Greedy";
    
	// required method
	@Override
	public int setup(String arg, ImagePlus imp) {
		
		// With the "about" argument only the info box is shown, and DONE tells ImageJ not to call
		// run.
		if (arg.equals("about")) {
			showAbout();
			return DONE;
		}

		this.image = imp;
		// DOES_8G limits input to 8-bit grayscale, which is why every histogram loop here runs
		// over exactly 256 bins.
		return DOES_8G;
	}
	
	
    // run plugin and load dialog
    public void run(ImageProcessor ip) {

    	// dialog properties are set 
		GenericDialog genericDialog = new GenericDialog("CEC thresholding");
		genericDialog.addChoice("Method", new String[] { CEC, GREEDY }, CEC);
		genericDialog.addNumericField("No of thresholds (CEC)", 1, 0) ;
		genericDialog.addChoice("No of thresholds (Greedy)", new String[] { "1", "2" }, "1");
		// Components come in label-input pairs: 0-1 are the method choice, 2-3 the CEC count and
		// 4-5 the Greedy choice. The Greedy pair starts disabled because CEC is the default.
		genericDialog.getComponent(4).setEnabled(false);
		genericDialog.getComponent(5).setEnabled(false);

	    // listener responsible for switching between method choiches.
	    genericDialog.addDialogListener(new DialogListener() {
	        public boolean dialogItemChanged(GenericDialog genericDialog, AWTEvent awtEvent) {
	        	
	        	// Enables the count field that belongs to the selected method and disables the
	        	// other pair, using the same component indices as above.
	        	if (genericDialog.getNextChoice().equals(CEC)) {
	        		genericDialog.getComponent(2).setEnabled(true);
	        		genericDialog.getComponent(3).setEnabled(true);
	        		genericDialog.getComponent(4).setEnabled(false);
	        		genericDialog.getComponent(5).setEnabled(false);
	        		
	        	} else {
	        		genericDialog.getComponent(2).setEnabled(false);
	        		genericDialog.getComponent(3).setEnabled(false);
	        		genericDialog.getComponent(4).setEnabled(true);
	        		genericDialog.getComponent(5).setEnabled(true);
	        	}
	        	
	        	genericDialog.repaint();
	            // Returning true marks the input as valid, so the OK button stays usable.
	            return true;
	        }
	    });
	    
	    // create and show dialog
	    genericDialog.invalidate();
		genericDialog.showDialog();
		String method = "";
		int noOfThresholds = 0;
		
		// if ok was pressed the thresholds are processed
		if (genericDialog.wasOKed()) {
			// Fields must be read in the order they were added, so all three are read even though
			// only one count is used. The numeric count is truncated by the cast, so 2.7 becomes
			// 2.
			method = genericDialog.getNextChoice();
			int candidate1 = (int) genericDialog.getNextNumber();
			int candidate2 = Integer.valueOf(genericDialog.getNextChoice());
			if (method.equals(CEC))
				noOfThresholds = candidate1;
			else
				noOfThresholds = candidate2;
			runAlgorithm(ip, method, noOfThresholds);
			
		}
	}

	/**
	 * The histogram is captured first because hist needs the original counts; process writes only
	 * to new images, so ip is left as it was. CEC with one threshold goes to the same exhaustive
	 * search as Greedy with one, and other CEC counts go to the iterative clustering.
	 */
	private void runAlgorithm(ImageProcessor ip, String method, int noOfThresholds) {
		
		// histogram of original picture
		int[] h = ip.getHistogram();
		
		if (method.equals(CEC)) {
			if (noOfThresholds == 1) runGreedy2(ip);
			else runCec(ip, noOfThresholds);
		} else
			if (method.equals(GREEDY) && noOfThresholds == 1)
				runGreedy2(ip); 
			else if (method.equals(GREEDY) && noOfThresholds == 2)
					runGreedy3(ip);
		// image is processed
		image.updateAndDraw();
		// histogram is created
		hist(h);
	}
	
	
	// greedy method for binarization with two thresholds
	private void runGreedy3(ImageProcessor ip) {
		
		// threshold values are taken
		double[] tab = binaryCec3(ip);

		// pixels are recolored
		for (int i = 0; i < tab.length-1; i++) {
			// tab is {-1, t, u, 256}, so three images are opened: with t = 80 and u = 170 they
			// blacken levels 0..80, 81..170 and 171..255 respectively.
			process(ip, (int)tab[i], (int)tab[i+1]);
			}
	}

	// greedy method for binarization with one threshold
	private void runGreedy2(ImageProcessor ip) {
		
		// threshold value is taken
		double[] tab = binaryCec2(ip);
		
		// pixels are recolored
		for (int i = 0; i < tab.length-1; i++) {
			// tab is {-1, t, 256}: the first image blackens levels 0..t and the second the levels
			// above t.
			process(ip, (int)tab[i], (int)tab[i+1]);
			}
		
	}


	// CEC method
	private void runCec(ImageProcessor ip, int noOfThresholds) {
		
		// thresholds values(positions) are taken
		Double[] tab = binaryCec(ip, noOfThresholds);
		
		// recoloring the pixels.
		for (int i = 0; i < tab.length-1; i++) {
			// Borders come from label changes, so the number of images equals the number of runs
			// of equal labels, which can differ from the requested threshold count.
			process(ip, tab[i].intValue(), tab[i+1].intValue());
			}
	}

		
	// image processing
	public void process(ImageProcessor in, int threshold, int threshold2) {
		
		// Each call opens a separate white image of the same size. A pixel turns black when its
		// value lies in (threshold, threshold2], so threshold -1 and threshold2 80 blacken values
		// 0..80. The source processor is only read.
		ImagePlus imp = NewImage.createByteImage("Threshold", in.getWidth(),
				in.getHeight(), 1, NewImage.FILL_WHITE);

		ImageProcessor nip = imp.getProcessor();
		for (int x = 0; x < in.getWidth(); x++) {
			for (int y = 0; y < in.getHeight(); y++) {
				if (in.getPixel(x, y) > threshold && in.getPixel(x, y) <= threshold2)
					nip.putPixel(x, y, 0);
				else
					nip.putPixel(x, y, 255);
			}
		}
		imp.show();

	}
	
	
	// creating histogram image
	public void hist(int[] h) {
		
		// The tallest bin sets the vertical scale so that it fills the 100-pixel-high image.
		int max = 0;
		
		// find max value in the  histogram
		for (int i = 0; i < 256; i++) {
			if (h[i] > max)
				max = h[i];
		}		
		
		// new RGB image for histogram is created
		ImagePlus imp = NewImage.createRGBImage("Histogram", 256, 100,
				1, NewImage.FILL_WHITE);
		ImageProcessor nip = imp.getProcessor();
		
		// set the color to black
		int r = 0;
		int g = 0;
		int b = 0;
		// Packs r, g and b into one RGB int; all zero gives black.
		int hist = ((r & 0xff) << 16) + ((g & 0xff) << 8)
				+ (b & 0xff);

		// draw histogram
		for (int x = 0; x < 256; x++) {
			// t is the top row of the bar: a bin with half the maximum count gives t = 50, and
			// rows from the bottom up to row 51 are filled.
			double t = 100.0 - ((double) h[x] / max)
					* 100.0;
			for (int y = 100; y > (int) t; y--) {
				nip.putPixel(x, y, hist);
			}
			
			// set the line width
			nip.setLineWidth(2);
		}
		
		// fitted normal densities are drawn over the histogram
		for (int i = 0; i < resultMeans.length; i++) {
			// Each component's weighted normal density is divided by maxDe, so a peak equal to
			// maxDe lands at row 0. lineTo joins successive points into a curve that starts left
			// of the image at x = -10.
			for (int x = -10; x < 256; x++) {
				// normal distribution
				double density = resultNorm[i] / maxDe * phi(x, resultMeans[i], resultW[i]);
				density = 100.0 - 100.0 * density;

				// set the line properties
				nip.setColor(Color.GREEN);
				nip.setLineWidth(1);
				// draw the line
				nip.lineTo(x, (int) density);
			}
		}
		
		// show histogram
		imp.show();

	}
	
	// show the informations about the plug-in
	public void showAbout() {
		IJ.showMessage("About CEC plugin",
				"This plugin filter binaries 8-bit images.\n"
						+ "It's implementation of CEC algorithm .\" + invented by A.B and C.D.\n");
	}
	
    /**
     * The small constant keeps the log finite when the variance is 0, and Math.abs lets negative
     * variances from the incremental updates still give a number. p is used as passed in;
     * binaryCec passes raw pixel counts, so -ln p is then negative. Example: p = 1 and Cov = 0
     * give 1.419 - 1.242 ≈ 0.176.
     */
    public static double energy(Double Cov, double p) {
        double ans = p * (-Math.log(p) + 0.5 * Math.log(2 * Math.PI * Math.E) + 0.5 * Math.log(Math.abs(Cov) + 0.08333));
        return ans;
    }
    
    /**
     * Returns the energy a cluster would have after gaining grey level index with its whole
     * histogram weight, without changing any list. The variance update uses the old mean: P = 10,
     * mean 5, variance 2, adding level 8 with weight 5 gives P' = 15 and 2·10/15 + 9·50/225 ≈
     * 3.33, the variance of the merged data.
     */
    public static double energyAddPoint(int index, int clIndex, ArrayList<Integer> clustering, ArrayList<Double> probab, ArrayList<Double> means , ArrayList<Double> covariances, ArrayList<Integer> sizes, double[] weight){

        Double covNew = null;
        double propabNew = 0;
        propabNew = probab.get(clIndex) + weight[index];
        covNew = covariances.get(clIndex) * (probab.get(clIndex)/propabNew) + ((index - means.get(clIndex))*(index - means.get(clIndex))*(probab.get(clIndex)*weight[index] / Math.pow(propabNew,2.0)));
        double energyNew = energy(covNew,propabNew);

        return energyNew;

    }
    
    /**
     * Normal density with mean mu and standard deviation sigma, scaled from the standard one; at x
     * = mu with sigma = 10 it gives about 0.0399.
     */
    public static double phi(double x, double mu, double sigma) {
        return phi((x - mu) / sigma) / sigma;
    }

    public static double phi(double x) {
        return Math.exp(-x*x / 2) / Math.sqrt(2 * Math.PI);
    }
    
    /**
     * Inverse of energyAddPoint: the energy after losing grey level index. Reversing the earlier
     * example, P = 15, mean 6, variance 3.33, removing level 8 with weight 5 gives P' = 10 and
     * 3.33·1.5 - 4·75/100 = 2. Removing the cluster's whole weight makes P' zero, and the division
     * yields a non-finite value.
     */
    public static double energyDeletePoint (int index, int clIndex, ArrayList<Integer> clustering, ArrayList<Double> probab, ArrayList<Double> means , ArrayList<Double> covariances, ArrayList<Integer> sizes, double[] weight){

        double covNew = 0;
        double propabNew = 0;
        propabNew = probab.get(clIndex) - weight[index];
        covNew = covariances.get(clIndex) * (probab.get(clIndex)/propabNew) - ((index - means.get(clIndex))*(index - means.get(clIndex))*(probab.get(clIndex)*weight[index] / Math.pow(propabNew,2.0)));

        double energyNew = energy(covNew,propabNew);

        return energyNew;

    }
    
    /**
     * Starts the clustering by cutting 0..255 into numberOfCluster equal-width ranges; empty bins
     * get -1. The label is written before the counter advances, so the first non-empty level past
     * a boundary stays in the lower cluster. The counter moves at most one range per non-empty
     * level, which keeps labels within 0..numberOfCluster-1. Example: 2 clusters (boundary 127.5)
     * and non-empty levels 10, 200, 210 get labels 0, 0, 1.
     */
    private static ArrayList<Integer> clusterInit(double[] h, int numberOfCluster) {

        ArrayList<Integer> clustering = new ArrayList<>();
        double levelSize = 255 / (double) (numberOfCluster);
        int it = 1;

        for (int i = 0; i < 256; i++) {
            if (h[i] != 0) {
                if (i <= levelSize * it) {
                    clustering.add((it - 1));
                } else {
                   clustering.add((it-1));
                    it++;
                }

            } else
            	clustering.add(-1);
        }
        return clustering;
    }
    
    // to jest funkcja klastrowajaca pixele
    public Double[] binaryCec(ImageProcessor ip, int noOfThresholds) {
        // Clusters grey levels, weighted by pixel counts, by repeatedly moving single levels to
        // the cluster that lowers total energy. It then relabels all 256 levels by the largest
        // weighted normal density and turns label changes into borders. small is the level count
        // used by the two removal checks below.
        int small = 2;
        int sizeOfSample = 256;
        int[] w = ip.getHistogram();
        double[] weight = new double[w.length];
        for (int i = 0; i < weight.length; i++) {
            weight[i] = w[i];
        }
        int numOfCluster = noOfThresholds + 1;
        ArrayList<Integer> clustering = clusterInit(weight, numOfCluster);
        ArrayList<Double> probab = new ArrayList<Double>();
        ArrayList<Double> wSquare = new ArrayList<Double>();
        ArrayList<Integer> sizes = new ArrayList<Integer>();
        ArrayList<Double> means = new ArrayList<Double>();
        ArrayList<Double> covariances = new ArrayList<Double>();
        ArrayList<Double> m = new ArrayList<Double>();
        ArrayList<Double> sigma = new ArrayList<Double>();
        ArrayList<Double> energy = new ArrayList<Double>();
        ArrayList<Double> energyTemp = new ArrayList<Double>();
        ArrayList<Integer> existingCluster = new ArrayList<Integer>();

        for (int i = 0; i < numOfCluster; i++) {
            sizes.add(0);
            covariances.add(0.0);
            means.add(0.0);
            m.add(0.0);
            sigma.add(0.0);
            probab.add(0.0);
            wSquare.add(0.0);
        }

        // Per cluster: sizes counts non-empty levels, probab sums pixel counts, wSquare sums
        // squared counts, means sums level·count, and m sums counts for a per-level average.
        for (int i = 0; i < clustering.size(); i++) {
            if (clustering.get(i) != -1) {
                sizes.set(clustering.get(i), sizes.get(clustering.get(i)) + 1);
                probab.set(clustering.get(i), (probab.get(clustering.get(i)) + weight[i]));
                wSquare.set(clustering.get(i), (wSquare.get(clustering.get(i)) + Math.pow(weight[i], 2.0)));
                means.set(clustering.get(i), (means.get(clustering.get(i)) + i * weight[i]));
                m.set(clustering.get(i), (m.get(clustering.get(i)) + weight[i]));
            }
        }
        for (int i = 0; i < numOfCluster; i++) {
            means.set(i, means.get(i) * (1/probab.get(i)));
            // Empty clusters divide by zero here and get NaN values; the size check further down
            // removes them.
            m.set(i, m.get(i) * (1/(double) sizes.get(i)));
        }


        for (int i = 0; i < sizeOfSample; i++) {
            if (clustering.get(i) != -1) {
                Double x = (i - (means.get(clustering.get(i))));
                covariances.set(clustering.get(i), (covariances.get(clustering.get(i)) + x * x * weight[i]));
                sigma.set(clustering.get(i), (sigma.get(clustering.get(i)) +  Math.pow(((m.get(clustering.get(i))) - weight[i]), 2.0)));
            }
        }

        for (int i = 0; i < numOfCluster; i++) {
            // Weighted variance with the factor P/(P² - Σw²): levels 10 and 12 with 2 pixels each
            // give Σw(x-mean)² = 4 and factor 4/(16-8) = 0.5, so variance 2. A cluster with one
            // non-empty level has P² = Σw², giving NaN.
            covariances.set(i, (covariances.get(i) * ((probab.get(i)) / ((Math.pow((probab.get(i)), 2.0)) - wSquare.get(i)))));
            energy.add(0.0);
            energyTemp.add(0.0);
            if (sizes.get(i) > 0) {
                existingCluster.add(1);//czy istnieje klaster
            } else {
                existingCluster.add(0);
            }
        }
        for (int i = 0; i < numOfCluster; i++) {

            Double energyHelpTemp = energy(covariances.get(i), probab.get(i));
            // A cluster is dropped when it has at most small levels and its energy is NaN or
            // negative infinity. Its levels get the label numOfCluster + 1, which marks them as
            // unassigned, so the main loop must place them.
            if ((sizes.get(i) <= small) && !(energyHelpTemp > -Double.MAX_VALUE)) {
                existingCluster.set(i, 0);
                for (int j = 0; j < sizeOfSample; j++) {
                    if (clustering.get(j) == i)
                        clustering.set(j, numOfCluster + 1);
                }
                sizes.set(i, 0);
            } else {
                energy.set(i, energyHelpTemp);
            }
        }
        // T records whether a pass moved any level; passes repeat until one moves nothing.
        int T = 1;
        double cc = 0;  //minimalna energia przejscia
        while (T == 1) {
            T = 0;
            int isNoZero = 0;
            for (int i = 0; i < sizeOfSample; i++) {
                if (clustering.get(i) != -1) {
                    int l = clustering.get(i);
                    // Levels whose cluster was removed after a move keep their old label, so they
                    // are treated as unassigned here as well.
                    if (l < numOfCluster + 1 && existingCluster.get(l) == 0) l = numOfCluster + 1;
                    if (l == numOfCluster + 1)//jesli nie istnieje klaster niech minimalna energia bedzie nieskonczonsoc
                        cc = Double.MAX_VALUE;
                    else {

                        // For an assigned level cc starts at 0, so a move happens only if it
                        // lowers the summed energy of the two clusters. Unassigned levels start at
                        // MAX_VALUE and go to the existing cluster whose energy after the addition
                        // is smallest.
                        cc = 0;
                        // Energy of the current cluster without this level, computed once and
                        // reused for every candidate j.
                        energyTemp.set(l, energyDeletePoint(i, l, clustering, probab, means, covariances, sizes, weight));
                    }
                    int bestCluster = l;

                    for (int j = 0; j < numOfCluster; j++) {
                        if (l != numOfCluster + 1) {
                            if (j != l && (existingCluster.get(j) ==1)) {
                                energyTemp.set(j, energyAddPoint(i, j, clustering, probab, means, covariances, sizes, weight));
                                // Change in energy of the pair if level i moves from l to j. The
                                // most negative change wins, so with changes -0.3 and -0.5 the
                                // level goes to the second cluster.
                                if ((((energyTemp.get(l) + energyTemp.get(j))) - ((energy.get(l) + energy.get(j)))) < cc) {
                                    bestCluster = j;
                                    cc = (((energyTemp.get(l) + energyTemp.get(j))) - ((energy.get(l) + energy.get(j))));
                                    T = 1;
                                }


                            }

                        } else {
                            if ((existingCluster.get(j) ==1)) {
                                energyTemp.set(j, energyAddPoint(i, j, clustering, probab, means, covariances, sizes, weight));
                                if (energyTemp.get(j) < cc) {
                                    bestCluster = j;//to jest klaster najlepiej dopasowany
                                    cc = energyTemp.get(j);
                                    T = 1;
                                }

                            }

                        }

                    }
                    //tutaj bedziemy dokonywal przesuniecia jesli gdzies istnieje lepszy klaster wiec dokonujemy substytucji miedzy dwoma klastrami
                    if (bestCluster != l) {
                        // The level is relabelled first, and the stored statistics of both
                        // clusters are then updated incrementally rather than recomputed.
                        clustering.set(i, bestCluster);
                        if (l < numOfCluster + 1) {
                            int clIndex = l;
                            int index = i;
                            int sizeNew = sizes.get(clIndex) - 1;
                            double meanNew = 0;
                            double covNew = 0;
                            double mNew = 0;
                            double sigmaNew = 0;
                            double propabNew = 0;
                            // Removal update: the new mean takes index·weight out of the weighted
                            // sum, and the variance uses the same formula as energyDeletePoint,
                            // with the old mean.
                            meanNew = (means.get(clIndex) * probab.get(clIndex) - index * weight[index]) * (1 / (probab.get(clIndex) - weight[index]));
                            propabNew = probab.get(clIndex) - weight[index];
                            covNew = covariances.get(clIndex) * (probab.get(clIndex) / propabNew) - ((index - means.get(clIndex)) * (index - means.get(clIndex)) * (probab.get(clIndex) * weight[index] / Math.pow(propabNew, 2.0)));
                            // m and sigma track the mean and spread of the per-level counts.
                            // Removing count w from n+1 levels gives m' = (m(n+1) - w)/n, so
                            // counts 2, 4, 6 (m = 4) minus 6 give 3.
                            mNew = m.get(clIndex) * ((sizeNew + 1.0)/ sizeNew) - (weight[index] * (1 / (double) (sizeNew)));
                            sigmaNew = (sigma.get(clIndex) - ((weight[index] - m.get(clIndex)) * (weight[index] - m.get(clIndex)) * (1 / (double) (sizeNew - 1)))) * (sizeNew / (sizeNew - 1.0));


                            sizes.set(clIndex, sizeNew);
                            means.set(clIndex, meanNew);
                            covariances.set(clIndex, (covNew));
                            m.set(clIndex, (mNew));
                            sigma.set(clIndex, (sigmaNew));

                            probab.set(clIndex, propabNew);
                            double energyNew = energy(covNew, propabNew);
                            energy.set(clIndex, energyNew);
                        }

                        int clIndex = bestCluster;
                        int index = i;
                        double meanNew = 0;
                        double covNew = 0;
                        double propabNew = 0;
                        int sizeNew = sizes.get(clIndex) + 1;
                        meanNew = (means.get(clIndex) * probab.get(clIndex) + index * weight[index]) * (1 / (probab.get(clIndex) + weight[index]));
                        propabNew = probab.get(clIndex) + weight[index];
                        // Addition update, the same formula as energyAddPoint. The new energy
                        // replaces the stored one, so later comparisons in this pass see the move.
                        covNew = covariances.get(clIndex) * (probab.get(clIndex) / propabNew) + ((index - means.get(clIndex)) * (index - means.get(clIndex)) * (probab.get(clIndex) * weight[index] / Math.pow(propabNew, 2.0)));

                        covariances.set(clIndex, (covNew));
                        means.set(clIndex, meanNew);
                        sizes.set(clIndex, sizeNew);

                        probab.set(clIndex, propabNew);
                        double energyNew = energy(covNew, propabNew);
                        energy.set(clIndex, energyNew);

                        if (l < numOfCluster + 1) {
                            // A source cluster left with fewer than small levels is removed; its
                            // remaining levels keep label l and are picked up as unassigned on
                            // later visits.
                            if (sizes.get(l) < small) {
                                existingCluster.set(l, 0);
                                sizes.set(l, 0);
                            }
                        }

                    }


                }

            }



        }
        // Final labelling covers every grey level, empty ones included: each goes to the existing
        // cluster with the largest probab·phi at that level. The comparison is strict and starts
        // at 0, so a level where every density is 0 keeps its earlier label. The same loop raises
        // maxDe for hist.
        for (int i = 0; i < clustering.size(); i++) {
            double energyClustTemp = 0;
            for (int j = 0; j < numOfCluster; j++) {
                if (existingCluster.get(j) ==1) {
                	// find the max value of dencity of probability
                	if (maxDe < probab.get(j) * phi(i, means.get(j), Math.sqrt(covariances.get(j))))
                			maxDe = probab.get(j) * phi(i, means.get(j), Math.sqrt(covariances.get(j)));
                	
                    if (energyClustTemp < (probab.get(j) * phi(i, means.get(j), Math.sqrt(covariances.get(j))))) {
                        clustering.set(i, j);
                        energyClustTemp = (probab.get(j) * phi(i, means.get(j), Math.sqrt(covariances.get(j))));
                        
                    }
                }
            }
        }
        // The arrays cover every cluster slot, removed ones included; resultW holds standard
        // deviations.
        resultMeans = new double[means.size()];
        resultW = new double[means.size()];
        resultNorm = new double[means.size()];
        for (int i = 0; i < means.size(); i++) {
            resultMeans[i] = means.get(i);
            resultW[i] = Math.sqrt(covariances.get(i));
            //probability of every crowd
            resultNorm[i] = probab.get(i);
        }
        
        try{
            // Any exception from findBorders makes this method return null.
            return findBorders(clustering).toArray(new Double[0]);
        }catch (Exception ex){
            return null;
        }

    }

    // greedy search for two thresholds
    public double[] binaryCec3(ImageProcessor ip) {
        // Tries every pair (t, u) and keeps the one with the least energy for segments [0, t], (t,
        // u] and (u, 255]. Each pair rescans the histogram, so the work is 256² pairs times 256
        // levels. result holds the best t and u.
        result = new double[2];
        int[] h = ip.getHistogram();
        double[] p = new double[4];
        // Starting bound. A pair is accepted only when its energy is strictly below the best so
        // far, so ties keep the smallest t and then the smallest u.
        double min = 100;
        double d = 2 * Math.PI * Math.E;

        for (int t = 0; t < 256; t++) {
            for (int u = 0; u < 256; u++) {
                double[] sum = new double[4];
                double[] m = new double[4];
                double[] w = new double[4];
                for (int i = 0; i < 4; i++) {
                    sum[i] = 0;
                    m[i] = 0;
                    w[i] = 0;
                }
                // sum[0] is the total pixel count, and sum[1..3] are the counts of the three
                // segments.
                for (int i = 0; i < 256; i++) {
                    if (i <= t) {
                        sum[1] += h[i];
                    } else if (t < i && i <= u) {
                        sum[2] += h[i];
                    } else {
                        sum[3] += h[i];
                    }
                    sum[0] += h[i];
                }
                for (int j = 1; j < 4; j++) {
                    p[j] = sum[j] / sum[0];
                }
                // Segment means weighted by pixel count; an empty segment adds nothing and keeps
                // mean 0.
                for (int i = 0; i < 256; i++) {
                    if (i <= t) {
                        m[1] = m[1] + i * (h[i] / sum[1]);
                    } else if (t < i && i <= u) {
                        m[2] += i * (h[i] / sum[2]);
                    } else {
                        m[3] += i * (h[i] / sum[3]);
                    }
                }
                for (int i = 0; i < 256; i++) {
                    if (i <= t) {
                        w[1] += Math.pow((i - m[1]), 2) * h[i];
                    } else if (t < i && i <= u) {
                        w[2] += Math.pow((i - m[2]), 2) * h[i];
                    } else {
                        w[3] += Math.pow((i - m[3]), 2) * h[i];
                    }
                }
                // An empty segment gives 0/0 = NaN here, and a segment holding a single non-empty
                // level gives variance 0.
                for (int j = 1; j < 4; j++) {
                    w[j] = w[j] / sum[j];
                }
                double x;
                // Zero variance gives MAX_VALUE. A NaN variance passes the test but makes x NaN,
                // and min > NaN is false, so pairs with an empty segment are never kept. Example:
                // two segments with p = 0.5 and variance 100 each contribute 0.5·(0.693 + 3.722) ≈
                // 2.21.
                if (!(w[1] <= 0 || w[2] <= 0 || w[3] <= 0)) {
                    x = (p[1] * ((-1 * Math.log(p[1])) + 0.5 * (Math.log(w[1]) + Math.log(d)))) +
                            (p[2] * ((-1 * Math.log(p[2])) + 0.5 * (Math.log(w[2]) + Math.log(d)))) +
                            (p[3] * ((-1 * Math.log(p[3])) + 0.5 * (Math.log(w[3]) + Math.log(d))));
                } else {
                    x = Double.MAX_VALUE;
                }
                if (min > x) {
                    min = x;
                    result[0] = t;
                    result[1] = u;
                    resultMeans = new double[3];
                    resultW = new double[3];
                    resultNorm = new double[3];
                    for (int s = 1; s < 4; s++) {
                        resultMeans[s - 1] = m[s];
                        resultW[s - 1] = Math.sqrt(w[s]);
                        resultNorm[s - 1] = p[s];
                    }
                }
            }
        }

        // A weighted normal peaks at its mean with value p/(σ√(2π)), which these calls compute.
        for (int i=0; i<3; i++) {
        	// find the maximum value of a dencity of probability
        	if (maxDe < resultNorm[i] * phi(resultMeans[i], resultMeans[i], resultW[i])) 
        		maxDe = resultNorm[i] * phi(resultMeans[i], resultMeans[i], resultW[i]);
        }
        
        // Logs the result; the Variance lines print resultW, which holds standard deviations.
        IJ.write("Threshold1 : " + result[0]);
        IJ.write("Threshold2 : " + result[1]);
        IJ.write("Mean1 : " + resultMeans[0]);
        IJ.write("Mean2 : " + resultMeans[1]);
        IJ.write("Mean3 : " + resultMeans[2]);
        IJ.write("Variance1 : " + resultW[0]);
        IJ.write("Variance2 : " + resultW[1]);
        IJ.write("Variance3 : " + resultW[2]);
        IJ.write("Probability1 : " + resultNorm[0]);
        IJ.write("Probability2 : " + resultNorm[1]);
        IJ.write("Probability3 : " + resultNorm[2]);

        // Borders -1 and 256 wrap the two thresholds, so consecutive pairs form the bands (lo, hi]
        // that process tests, covering levels 0 to 255.
        double[] result1 = new double[4];
        result1[0] = -1;
        result1[1] = result[0];
        result1[2] = result[1];
        result1[3] = 256;

        return result1;
    }


    /**
     * Single-threshold form of binaryCec3: it tries every t, splits the histogram into [0, t] and
     * (t, 255], keeps the lowest-energy split and returns {-1, t, 256}. max is the tallest
     * histogram bin and scales the stored weights.
     */
    public double[] binaryCec2(ImageProcessor ip) {

        // Layout: threshold, two means, two standard deviations, and the two segment counts
        // divided by the tallest bin.
        double[] result = new double[7];
        int[] h = ip.getHistogram();
        double max = 0;
        double min = 100;
        double d = 2 * Math.PI * Math.E;

        for (int t = 0; t < 256; t++) {

            double sum = 0;
            double sum1 = 0;
            double sum2 = 0;
            double m1 = 0;
            double m2 = 0;
            double w1 = 0;
            double w2 = 0;

            for (int i = 0; i < 256; i++) {
                if (i <= t) {
                    sum1 += h[i];
                } else {
                    sum2 += h[i];
                }

                sum += h[i];
                if (h[i] > max) {
                    max = h[i];
                }
            }
            // At t = 255 the upper segment is empty: p2 is 0, w2 becomes NaN and x is NaN, so that
            // split is never kept.
            double p1 = sum1 / sum;
            double p2 = sum2 / sum;

            for (int i = 0; i < 256; i++) {
                if (i <= t) {
                    m1 = m1 + i * (h[i] / sum1);
                } else {
                    m2 = m2 + i * (h[i] / sum2);
                }
            }
            for (int i = 0; i < 256; i++) {
                if (i <= t) {
                    w1 += Math.pow((i - m1), 2) * h[i];
                } else {
                    w2 += Math.pow((i - m2), 2) * h[i];
                }
            }
            w1 /= sum1;
            w2 /= sum2;
            double x;
            if (!(w1 <= 0 || w2 <= 0 )) {
                x = (p1 * ((-1 * Math.log(p1)) + 0.5 * (Math.log(w1) + Math.log(d)))) +
                        (p2 * ((-1 * Math.log(p2)) + 0.5 * (Math.log(w2) + Math.log(d))));
            } else {
                x = Double.MAX_VALUE;
            }
            // The strict comparison keeps the smallest t among equal energies.
            if (min > x) {
                min = x;
                result[0] = t;
                result[1] = m1;
                result[2] = m2;
                result[3] = Math.sqrt(w1);
                result[4] = Math.sqrt(w2);
                // Weights here are counts over the tallest bin, not fractions; hist uses only
                // their ratio to maxDe, which is computed from the same values.
                result[5] = sum1 / max;
                result[6] = sum2 / max;

            }
        }

        resultMeans = new double[2];
        resultW = new double[2];
        resultNorm = new double[2];
        resultMeans[0] = result[1];
        resultMeans[1] = result[2];
        resultW[0] = result[3];
        resultW[1] = result[4];
        resultNorm[0] = result[5];
        resultNorm[1] = result[6];
        for (int i=0; i<2; i++) {
        	// find the max value of a dencity of probability
        	if (maxDe < resultNorm[i] * phi(resultMeans[i], resultMeans[i], resultW[i])) {
        		maxDe = resultNorm[i] * phi(resultMeans[i], resultMeans[i], resultW[i]);
        	}
        }
        
        IJ.write("Threshold : " + result[0]);
        IJ.write("Mean1 : " + result[1]);
        IJ.write("Mean2 : " + result[2]);
        IJ.write("Variance1 : " + result[3]);
        IJ.write("Variance2 : " + result[4]);
        double[] result1 = new double[3];
        result1[0] = -1;
        result1[1] = result[0];
        result1[2] = 256;

        return result1;
    }

	/**
	 * Each border is the last level of a run of equal labels: labels 0 for 0..99 and 1 for
	 * 100..255 give [-1, 99, 256]. Every label change adds a border, so alternating labels produce
	 * more bands than clusters.
	 */
	public static ArrayList<Double> findBorders( ArrayList<Integer> clustering) throws Exception {
		ArrayList<Double> result = new ArrayList<Double>();
		result.add(-1.0);
		for (int i = 1; i < clustering.size(); i++) {
			if (!clustering.get(i).equals(clustering.get(i - 1)))
				result.add((double) i - 1);
		}
		result.add(256.0);
		return result;
	}
}
