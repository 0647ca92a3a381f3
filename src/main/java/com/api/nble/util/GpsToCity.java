/*
 * Maps a latitude and longitude to the nearest city in the hotel_city.xls asset, read with the jxl
 * library. The first sheet holds id, name, pinyin name, latitude and longitude in columns 0 to 4,
 * sorted by longitude ascending. A binary search on longitude picks a base row, and scans either
 * side keep the row with the smallest squared distance. Every call reopens and parses the whole
 * workbook.
 */
package com.api.nble.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

public class GpsToCity {
    private static final String TAG = "GpsToCity";

    private static final int COLUMN_WEIDU = 3;
    /** 经度列 */
    private static final int COLUMN_JINGDU = 4;
    /**
     * Longitude gap, in degrees, past which a scan stops.
     */
    private static final int ACCURACY_DIFF = 3;

    /**
     * 注意，该方法执行效率较低，应在子线程中执行
     * @param weidu
     * @param jingdu
     * @return
     */
    public static GpsCityInfo findTheCity(Context context,double weidu ,double jingdu){
        GpsCityInfo  cityInfo = null;
        InputStream is = null;
        Workbook rwb = null;
        try {
            is = context.getAssets().open("hotel_city.xls");
            // Only IOException and BiffException are caught, which leaves the result null. The
            // finally block closes workbook and stream either way.
            rwb = Workbook.getWorkbook( is);
            Sheet sheet = rwb.getSheet(0);
            cityInfo = findCityFromSheet(sheet, weidu,jingdu);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (BiffException e) {
            e.printStackTrace();
        } finally {
            if (rwb != null) {
                rwb.close();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return cityInfo;
    }


    public static GpsCityInfo findTheCity(Context context,String weidu,String jingdu){
    	BtLogger.i(TAG, "findTheCity: weidu="+weidu+" jingdu="+jingdu);
    	// Empty input and unparsable numbers both give null. The catch also covers a
    	// NumberFormatException raised while parsing sheet cells in the overload it calls.
    	if(TextUtils.isEmpty(weidu) || TextUtils.isEmpty(jingdu)){
    		return null;
    	}
		try {
			double outWeidu = Double.parseDouble(weidu);
	    	double outJingdu = Double.parseDouble(jingdu);
	    	return findTheCity(context, outWeidu, outJingdu);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return null;
		}
    }

    /**
     * 纬度 北 正 南 负
     * 经度 东 正 西 负
     * @param sheet
     * @return
     */
    private static GpsCityInfo findCityFromSheet(Sheet sheet,double wd,double jd) {
        // 北纬
        Cell[] cellsWeidu = sheet.getColumn(COLUMN_WEIDU);
        // 东经
        Cell[] cellsJingdu = sheet.getColumn(COLUMN_JINGDU);

        // The row whose longitude is closest to jd is the starting point for both scans.
        int jingduIndexInJingduCell = findBasePointIndexInJingduCell(cellsJingdu,jd);

        // 两个经纬度差
        double 	rowDistanceDiffW	= Double.parseDouble(cellsWeidu[jingduIndexInJingduCell].getContents()) - wd;
        double rowDistanceDiffJ = Double.parseDouble(cellsJingdu[jingduIndexInJingduCell].getContents()) - jd;
        // Squared distance in degrees; the square root is skipped because only comparisons are
        // needed.
        double rowDistanceDiff=Math.pow(rowDistanceDiffJ,2)+Math.pow(rowDistanceDiffW,2);
        //基准点的距离
        double minDistanceDiff=rowDistanceDiff;
        // 基准点的索引
        int findIndex = jingduIndexInJingduCell;

        int basePointIndex = jingduIndexInJingduCell;
        // Walks from the base row toward row 0 and stops early only when a row's longitude exceeds
        // jd by more than ACCURACY_DIFF.
        for (;jingduIndexInJingduCell >=0; jingduIndexInJingduCell--) {
            double rowDistanceDiff1 = Double.parseDouble(cellsWeidu[jingduIndexInJingduCell].getContents()) - wd;
            double rowDistanceDiff2 = Double.parseDouble(cellsJingdu[jingduIndexInJingduCell].getContents()) - jd;
            double rowDistanceDiffTemp = Math.pow(rowDistanceDiff1,2)+Math.pow(rowDistanceDiff2,2);

            if (rowDistanceDiffTemp < minDistanceDiff) {
                minDistanceDiff = rowDistanceDiffTemp;
                findIndex = jingduIndexInJingduCell;
            }
            // 如果经度相差过大，直接停止扫描
            if (rowDistanceDiff2 > ACCURACY_DIFF) {
                break;
            }

        }

        // Walks from the base row to the end. With ascending longitudes, the break fires at the
        // first row east of jd by more than 3, beyond 110.4 for jd 107.4.
        for (; basePointIndex < cellsJingdu.length; basePointIndex++) {
            double rowDistanceDiff1 = Double.parseDouble(cellsWeidu[basePointIndex].getContents()) - wd;
            double rowDistanceDiff2 = Double.parseDouble(cellsJingdu[basePointIndex].getContents()) - jd;
            double rowDistanceDiffTemp = Math.pow(rowDistanceDiff1,2)+Math.pow(rowDistanceDiff2,2);

            if (rowDistanceDiffTemp < minDistanceDiff) {
                minDistanceDiff = rowDistanceDiffTemp;
                findIndex = basePointIndex;
            }
            // 如果经度相差过大，直接停止扫描
            if (rowDistanceDiff2 > ACCURACY_DIFF) {
                break;
            }
        }
        GpsCityInfo cityInfo=new GpsCityInfo();

        // 获取这一行的所有列
        Cell[] row = sheet.getRow(findIndex);

        cityInfo.setId(Integer.parseInt(row[0].getContents()));
        cityInfo.setName(row[1].getContents());
        cityInfo.setNamePinYin(row[2].getContents());
        cityInfo.setDiffWeidu(Double.parseDouble(row[COLUMN_WEIDU].getContents()) - wd);
        cityInfo.setDiffJingdu(Double.parseDouble(row[COLUMN_JINGDU].getContents()) - jd);

        // 超出中国范围或位置偏差太大时返回空的城市信息
        if(outOfChina(wd,jd) || cityInfo.getDistanceDiff() > 200){
            return new GpsCityInfo();
        }
        return cityInfo;
    }

    /**
     * 二分法搜索出指定经度在Excel中的行索引
     * @param cells
     * @param value
     * @return
     */
    private static int findBasePointIndexInJingduCell(Cell[] cells,double value ){
        int	low	= 0;		// 从首部开始搜索
        int	high = cells.length-1;	// 从尾部搜索

        double highValue = Double.parseDouble(cells[high].getContents());
        double lowValue = Double.parseDouble(cells[low].getContents());

        // Values outside the first and last longitudes clamp to those rows; both end cells must
        // parse as numbers.
        if(value <= lowValue){
            return low;
        }
        if(value >= highValue){
            return high;
        }
        int findIndex;
        // With a sorted column, cells[low] < value < cells[high] holds on every pass and each pass
        // narrows the range. The loop ends when low and high are adjacent, which falls in the odd
        // branch.
        while (true) {
            // 获得中间行的索引
            int centerRow;
            // An even low+high has one middle row: an exact match returns it, otherwise that row
            // becomes the new bound.
            if ((low+high)%2 == 0) {
                centerRow = (low+high)/2;
                double flagValue = Double.parseDouble(cells[centerRow].getContents());

                if(flagValue == value){
                    findIndex = centerRow;
                    BtLogger.i(TAG, "readExcel: findIndex="+findIndex);
                    return findIndex;
                }else{
                    if (value < flagValue) {
                        high = centerRow;
                    } else if (value > flagValue) {
                        low = centerRow;
                    }
                }
            } else {
                // Example: low 0 and high 9 check rows 4 and 5. If value 100.3 lies between 100.0
                // and 101.0, the nearer row 4 wins; ties go to the higher row.
                centerRow = (low+high-1)/2;
                double middleFlag = Double.parseDouble(cells[centerRow].getContents());
                double highFlag = Double.parseDouble(cells[centerRow+1].getContents());

                if (value < middleFlag) {
                    high = centerRow;
                } else if(value > highFlag){
                    low = centerRow+1;
                } else {
                    // 比较高低精度
                    double	highPrecision	= value - middleFlag;
                    double	lowPrecision	= highFlag-value;
                    if (highPrecision < lowPrecision) {
                        findIndex = centerRow ;
                    } else {
                        findIndex = centerRow + 1;
                    }
                    BtLogger.i(TAG, "readExcel: findIndex="+findIndex);
                    return findIndex;
                }
            }
        }
    }

    /**
     * 是否超出中国范围（粗略的经纬度矩形范围）
     * @param lat
     * @param lon
     * @return
     */
    public static boolean outOfChina(double lat, double lon)
    {
        // Rough rectangle with inclusive bounds: longitude 60 is outside because it is below
        // 72.004.
        if (lon < 72.004 || lon > 137.8347)
            return true;
        if (lat < 0.8293 || lat > 55.8271)
            return true;
        return false;
    }


}
