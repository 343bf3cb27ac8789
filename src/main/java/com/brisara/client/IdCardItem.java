package com.brisara.client;

import android.graphics.Bitmap;

import com.brisara.tools.Tool;
import com.syvotor.wlt.Wlt2bmp;

import java.io.UnsupportedEncodingException;

/**
 * @description 	身份证对象
 **/
public class IdCardItem {

	/**
	 * 操作是否成功
	 * <br>	0 成功 
	 * <br>	1 失败
	 */
	public int result_code;
	/**
	 * 姓名
	 */
	public String name;
	/**
	 * 性别编码  
	 * <br>  见public String getSexStr(String code)
     * <br>  1 男 2 女 0 未知 9 未说明
     */
	public String sex_code;
	 /**
     * <br>01 汉,      02 蒙古,    03 回,      04 藏,      05 维吾尔,
	 * <br>06 苗,      07 彝,      08 壮,      09 布依,    10 朝鲜,
	 * <br>11 满,      12 侗,      13 瑶,      14 白,      15 土家,
	 * <br>16 哈尼,    17 哈萨克,  18 傣,      19 黎,      20 傈僳,
	 * <br>21 佤,      22 畲,      23 高山,    24 拉祜,    25 水,
	 * <br>26 东乡,    27 纳西,    28 景颇,    29 柯尔克孜,30 土,
	 * <br>31 达斡尔,  32 仫佬,    33 羌,      34 布朗,    35 撒拉,
	 * <br>36 毛南,    37 仡佬,    38 锡伯,    39 阿昌,    40 普米,
	 * <br>41 塔吉克,  42 怒,      43 乌孜别克,44 俄罗斯,  45 鄂温克,
	 * <br>46 德昂,    47 保安,    48 裕固,    49 京,      50 塔塔尔,
	 * <br>51 独龙,    52 鄂伦春,  53 赫哲,    54 门巴,   	55 珞巴,
	 * <br>56 基诺
     * */
	public String nation_code;
	/**
	 * 出生 年
	 * <br> 如 1972
	 */
	public String birth_year;
	/**
	 * 出生 月
	 * <br> 如 01
	 */
	public String birth_month;
	/**
	 * 出生 日
	 * <br> 如 01
	 */
	public String birth_day;
	/**
	 * 地址
	 */
	public String address;
	/**
	 * 身份证号码
	 */
	public String id_num;
	/**
	 * 发证机关
	 */
	public String sign_office;
	/**
	 * 证件有效期，起始日期	年  
	 * <br> 如 2000
	 */
	public String useful_s_date_year;
	/**
	 * 证件有效期，起始日期	月 
	 * <br> 如  09
	 */
	public String useful_s_date_month;
	/**
	 * 证件有效期，起始日期	日   
	 * <br> 如   03
	 */
	public String useful_s_date_day;
	/**
	 * 证件有效期，结束日期	年   
	 * 	<br> 如  2020
	 */
	public String useful_e_date_year;
	/**
	 * 证件有效期，结束日期	月  
	 * 	<br> 如   09
	 */
	public String useful_e_date_month;
	/**
	 * 证件有效期，结束日期	日   
	 * 	<br> 如   03
	 */
	public String useful_e_date_day;
	/**
	 * 起始日期，年月日共8位
	 */
	public String useful_s_date;
	/**
	 * 结束日期，年月日共8位
	 */
	public String useful_e_date;
	/**
	 * 照片bitmap
	 */
	public Bitmap picBitmap;
	/**
	 * 解析是否成功 
	 */
	boolean is_valid;

	/***
	 * 获取性别字符串
	 * @param code
	 * @return String[] sexNames = {"未知","女","男","未说明"};
	 */
	public String getSexStr(String code){
		int result = 0;
		if(code.equals("1")){//男
			result = 2;
		}else if(code.equals("2")){//女
			result = 1;
		}else if(code.equals("0")){//未知
			result = 0;
		}else if(code.equals("9")){//未说明
			result = 3;
		}
		return sexNames[result];
	}

	/***
	 * 获取民族字符串
	 * @param code 民族编码，如 01
	 */
	public String getNationStr(String code){
		int index = Integer.valueOf(code).intValue() - 1;
		return nationNames[index];
	}

    private static final String [] sexNames = {"未知","女","男","未说明"};
	private static final String [] nationNames = {"汉", "蒙古", "回", "藏",
			"维吾尔", "苗", "彝", "壮", "布依", "朝鲜", "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳",
			"佤", "畲", "高山", "拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜", "土", "达斡尔", "仫佬","羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂",
			"保安", "裕固", "京", "塔塔尔", "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"};

	public IdCardItem(int result_code) {
		this.result_code = result_code;
		
		is_valid = false;
		name = null;
		sex_code = null;
		nation_code = null;
		birth_year = null;
		birth_month = null;
		birth_day = null;
		address = null;
		id_num = null;
		sign_office = null;
		useful_s_date_year = null;
		useful_s_date_month = null;
		useful_s_date_day = null;
		useful_e_date_year = null;
		useful_e_date_month = null;
		useful_e_date_day = null;
		picBitmap = null;
		useful_s_date = null;
		useful_e_date = null;
	}
	/**
	 * 由读卡数据解析得到身份证对象
	 * @param src  读卡数据：偏移29起256字节身份信息，偏移285起1024字节照片
	 */
	public IdCardItem(byte[] src) {
		result_code = 1;
		char[] result = new char[256*2];
		
		try {
			decodeUtf16Into(src, result);			
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		result_code = 0;
		is_valid = true;
		
		//将图片缓存转成对象 
		byte[] buf = new byte[1024];
		System.arraycopy(src, 285, buf, 0, 1024);
		byte[] rgbBuf = new byte[40960];
		int iResult = Wlt2bmp.picUnpack(buf, rgbBuf);
		
		//将图片缓存转成语义对象
		if (iResult == 1) {
			byte[] pixels = new byte[102*126*3];
			System.arraycopy(rgbBuf, 0, pixels, 0, pixels.length);
			picBitmap = Tool.createRgbBitmap(pixels,102,126);
		} else {
			picBitmap = null;
		}
		
		name = String.copyValueOf(result, 0, 15);
        sex_code = String.copyValueOf(result, 15, 1);
        nation_code = String.copyValueOf(result, 16, 2);
        birth_year = String.copyValueOf(result, 18, 4);
        birth_month = String.copyValueOf(result, 22, 2);
        birth_day = String.copyValueOf(result, 24, 2);
        address = String.copyValueOf(result, 26, 35);
        id_num = String.copyValueOf(result, 61, 18);
        sign_office = String.copyValueOf(result, 79, 15);
        useful_s_date_year = String.copyValueOf(result, 94, 4);
        useful_s_date_month = String.copyValueOf(result, 98, 2);
        useful_s_date_day = String.copyValueOf(result, 100, 2); 
        useful_s_date = String.copyValueOf(result, 94, 8);

        useful_e_date_year = String.copyValueOf(result, 102, 4);
        useful_e_date_month = String.copyValueOf(result, 106, 2);
        useful_e_date_day = String.copyValueOf(result, 108, 2);
        useful_e_date = String.copyValueOf(result, 102, 8);
        
        
	}
	
	/**
	 * 	<br> 	将byte[] 按UTF-16LE 转成char[] 结果集
	 * @param src
	 * @param result
	 * @throws UnsupportedEncodingException 
	 */
	private static void decodeUtf16Into(byte[] src, char[] result) throws UnsupportedEncodingException {
		//长度
		byte[] tmp = new byte[256+2];
		//前二个为小端字节序标记
		tmp[0] = (byte) 0xFF;
		tmp[1] = (byte) 0xFE;
		for (int i = 0; i < 256; i++) {
			//二个字节序标记之后赋值
			tmp[i+2] = src[29+i];
		}
		String tmp2 = new String(tmp, "UTF-16");
		for (int i = 0; i < tmp2.toCharArray().length; i++) {
			result[i] = tmp2.toCharArray()[i];
		}
	}
}
