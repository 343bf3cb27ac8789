/*
 * Builds a telecom-reader ID-card record from an uploaded frame. A 24-byte 3DES key is assembled
 * from the frame's 16-byte random value, and the 256-byte identity block is decrypted and split
 * into fixed-width UTF-16LE fields. Selected fields are then rebuilt as XML, zero-padded,
 * encrypted again with the same key and kept as a hex string in baseInfo. The photo block is
 * decoded separately into a 102×126 RGB bitmap. A decryption, parsing or re-encryption failure
 * sets result_code to 1 and returns early, leaving is_valid false.
 */
package com.brisara.client;

import android.graphics.Bitmap;

import com.brisara.tools.Tool;
import com.syvotor.wlt.Wlt2bmp;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IdCardItemTelecom {
			
	public boolean is_valid;//验证成功后为true
	private String name;
	private String sexCode;
	private String nationCode;
	private String birthYear;
	private String birthMonth;
	private String birthDay;
	private String address;
	private String idNum;
	public String sign_office;
	public String useful_s_date_year;
	public String useful_s_date_month;
	public String useful_s_date_day;
	public String useful_e_date_year;
	public String useful_e_date_month;
	public String useful_e_date_day;
	public Bitmap picBitmap;
	/**
	 * The 24-byte 3DES key is set only by the byte[] constructor, and encryptBaseInfo relies on it
	 * having been set first.
	 */
	private byte[] desKey;
	
	public String baseInfo;//加密后的身份信息xml，十六进制字符串
	/**
	 * In the frame constructor, 0 means success and 1 means a decryption, parsing or XML step
	 * failed.
	 */
	public int result_code;
	
	/**
	 * Creates an empty, invalid record that carries only the given code.
	 */
	public IdCardItemTelecom(int result_code){
		this.result_code = result_code;
		is_valid = false;
		clearFields();
		picBitmap = null;
	}
	
	/***
	 * 基于读卡器上传的数据，构造电信读卡器数据结构：解密并解析身份信息，再解析照片
     * @param idcardData 读卡器上传的数据
     * <br>说明：按以下顺序依次解析： 
     * <br>	   1) 随机值，偏移6起16字节
     * <br>	   2) 加密的身份信息，偏移22起256字节
     * <br>    3) 头像，偏移278起1024字节
     */
	public IdCardItemTelecom(byte[] idcardData) {
		// result_code starts at 0 and is switched to 1 on each failure path below.
		clearFields();
		result_code = 0;
		//1.0 解析身份信息
		//1.0 随机值的前16字节
		desKey = new byte[24];
		// The key is laid out as K1K2K1: random bytes r0..r15 fill key bytes 0–15, and r0..r7 are
		// repeated at bytes 16–23.
		System.arraycopy(idcardData, 6, desKey, 0, 16); 
		//1.0 随机值的前8字节
		System.arraycopy(idcardData, 6, desKey, 16, 8); 
		//1.1 取出256字节加密的身份信息
		byte[] tmpCardInfo = new byte[256];
		// The frame offsets chain together: the random value spans 6–21, the identity block 22–277
		// and the photo 278–1301.
		System.arraycopy(idcardData, 22, tmpCardInfo, 0, 256);			
		//1.2 3des解密
		byte[] decryptedCard = DesEncrypted.decryptMode(desKey, tmpCardInfo);
		// A null from decryptMode is treated as failure, so no fields are filled.
		if(decryptedCard == null){
			is_valid = false;
			result_code = 1;
			System.out.println("decryptMode err!");
			return;
		}	
		//1.3 由解密后数据 得到单独结构的身份信息成分
		if(decodeBaseIndo(decryptedCard) != true){
			is_valid = false;
			result_code = 1;
			System.out.println("decodeBaseIndo err!");
			return;
		}			
		//1.4 生成加密的身份信息
        encryptBaseInfo();
        // baseInfo stays null if building the XML failed; is_valid is also still false, because it
        // is set only at the end.
        if(baseInfo == null){
        	result_code = 1;
        	System.out.println("formatAppData err!");
        	return;
        }
		
        //2. 解析照片
		//2.0 提取原始位图数据部分到buf_photo_orig
		byte[] buf_photo_orig = new byte[1024];
		System.arraycopy(idcardData, 278, buf_photo_orig, 0, 1024);
		//2.1 将缓存中的照片转成位图
		byte[] buf_photo_rgb = new byte[40960];
		// A failed photo decode leaves picBitmap null but does not invalidate the record.
		int iResult = Wlt2bmp.picUnpack(buf_photo_orig,buf_photo_rgb);
		if (iResult == 1) {//如果解码成功返回1
			// 102×126×3 = 38556 bytes are kept from the 40960-byte unpack buffer.
			byte[] buf_photo_rgb_trim = new byte[102*126*3];
			System.arraycopy(buf_photo_rgb, 0, buf_photo_rgb_trim, 0, buf_photo_rgb_trim.length);
			picBitmap = Tool.createRgbBitmap(buf_photo_rgb_trim,102,126);
		} else {
			picBitmap = null;
		}	
		
				
		// This line is reached only after decryption, field parsing and re-encryption have all
		// succeeded.
		is_valid = true;//证明解码成功
	}			
	
	
	private void clearFields(){
		name = null;
		sexCode = null;
		nationCode = null;
		birthYear = null;
		birthMonth = null;
		birthDay = null;
		address = null;
		idNum = null;
		sign_office = null;
		useful_s_date_year = null;
		useful_s_date_month = null;
		useful_s_date_day = null;
		useful_e_date_year = null;
		useful_e_date_month = null;
		useful_e_date_day = null;
		baseInfo = null;
	}
	
	/***
	 * @param decrypted 解密后的身份信息，长度256
	 * @return 解析成功返回true
	 */
    public boolean decodeBaseIndo(byte[] decrypted){
		// 256 bytes decode to at most 128 chars, so slots in this buffer that are not filled stay
		// '\0'.
		char[] result = new char[256*2];
		try {
			byte[] tmp = new byte[256+2];
			// The FF FE byte-order mark makes the "UTF-16" decoder read the bytes as
			// little-endian.
			tmp[0] = (byte) 0xFF;
			tmp[1] = (byte) 0xFE;
			// The input must hold at least 256 bytes. A shorter array throws inside the try, and
			// the method returns false.
			for (int i = 0; i < 256; i++) {
				tmp[i+2] = decrypted[i];
			}
			String tmp2 = new String(tmp, "UTF-16");
			for (int i = 0; i < tmp2.toCharArray().length; i++) {
				result[i] = tmp2.toCharArray()[i];
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}								
		/** 从result中取出各域	 */
        name = String.copyValueOf(result, 0, 15);
        // Fields are fixed-width, untrimmed char slices: name 0–14, sex 15, nation 16–17, birth
        // date 18–25, address 26–60, ID 61–78, office 79–93, validity start 94–101 and validity
        // end 102–109.
        sexCode = String.copyValueOf(result, 15, 1);
        nationCode = String.copyValueOf(result, 16, 2);
        birthYear = String.copyValueOf(result, 18, 4);
        birthMonth = String.copyValueOf(result, 22, 2);
        birthDay = String.copyValueOf(result, 24, 2);
        address = String.copyValueOf(result, 26, 35);
        idNum = String.copyValueOf(result, 61, 18);
        sign_office = String.copyValueOf(result, 79, 15);
        useful_s_date_year = String.copyValueOf(result, 94, 4);
        useful_s_date_month = String.copyValueOf(result, 98, 2);
        useful_s_date_day = String.copyValueOf(result, 100, 2);    
        useful_e_date_year = String.copyValueOf(result, 102, 4);
        useful_e_date_month = String.copyValueOf(result, 106, 2);
        useful_e_date_day = String.copyValueOf(result, 108, 2);
        System.out.println("decodeBaseIndo name="+name+"  id="+idNum);
        return true;
    }
    
    /**
     * Builds a root element with eight children in a fixed order, from name to birthDay, leaving
     * out the office and validity fields. Any exception yields null.
     */
    private String buildCardXml(){
		try {
			DocumentBuilderFactory docBuilderFactory = 
				DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder;
			docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.newDocument();

			Element rootElement = doc.createElement("root");
			doc.appendChild(rootElement);
			
			Element root_name		 = doc.createElement("name");
			root_name.appendChild(doc.createTextNode(name));
			rootElement.appendChild(root_name);
			
			Element root_idNum	 = doc.createElement("idNum");
			root_idNum.appendChild(doc.createTextNode(idNum));
			rootElement.appendChild(root_idNum);
			
			Element root_sex		 = doc.createElement("sexCode");
			root_sex.appendChild(doc.createTextNode(sexCode));
			rootElement.appendChild(root_sex);
			
			Element root_address	 = doc.createElement("address");
			root_address.appendChild(doc.createTextNode(address));
			rootElement.appendChild(root_address);
			
			Element root_nation	 = doc.createElement("nationCode");
			root_nation.appendChild(doc.createTextNode(nationCode));
			rootElement.appendChild(root_nation);
			
			Element root_birthYear	 = doc.createElement("birthYear");
			root_birthYear.appendChild(doc.createTextNode(birthYear));
			rootElement.appendChild(root_birthYear);
			
			Element root_birthMonth	 = doc.createElement("birthMonth");
			root_birthMonth.appendChild(doc.createTextNode(birthMonth));
			rootElement.appendChild(root_birthMonth);
			
			Element root_birthDay	 = doc.createElement("birthDay");
			root_birthDay.appendChild(doc.createTextNode(birthDay));
			rootElement.appendChild(root_birthDay);
			
			// The child order and the four-space indent from documentToString determine the layout
			// that encryptBaseInfo slices.
			return documentToString(doc);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (DOMException e) {
			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
    }
    
    /**
     * 将身份信息xml补零到8字节整数倍，用desKey加密后转成十六进制字符串存入baseInfo
     */
    private void encryptBaseInfo(){
    	String xmlStr = buildCardXml();
    	if(xmlStr == null){
    		System.out.println("formatXmlCode  err!");
    		return;
    	}
    	//取出<root>里面内容，跳过<root>、换行及4个空格缩进，单独成信息串
    	String cardXml = xmlStr.substring(xmlStr.indexOf("<root>")+11, xmlStr.indexOf("</root>") - 1);
		// In the substring above, the -1 drops the newline before </root>, so cardXml runs from
		// <name> to </birthDay>. Both offsets depend on the indent settings in documentToString.
		System.out.println("formatXmlCode  card_xml=" + cardXml);
		byte[] rawData;
		int realLen;
		
		// Bytes come from the platform default charset.
		rawData = cardXml.getBytes();		
		realLen = rawData.length;		
		// The length is rounded up to a multiple of 8 for the cipher; for example, 83 bytes gives
		// 83 % 8 = 3, so 5 are added for 88.
		if(realLen % 8 != 0)
			realLen += (8 - rawData.length % 8);
		
		byte[] data = new byte[realLen];
		System.arraycopy(rawData, 0, data, 0, rawData.length);
		
		int offset = rawData.length;
		while(offset < realLen)
			data[offset++] = 0x00;//补零		
		
		//用desKey加密
		byte[] baseInfoBytes = DesEncrypted.encryptMode(desKey, data);		
		// The encrypted bytes are stored as a hex string, the form read from baseInfo.
		baseInfo = BtReaderProto.bytesToHexString(baseInfoBytes);
    	
    }   
    
  //document转成xml字符串
  	private static String documentToString(Document doc) {
  		// A null document yields null.
  		if(doc != null) {
  			String xmlString = null;
  			StringWriter sw = new StringWriter();
  			StreamResult result = new StreamResult(sw);
  			TransformerFactory tf = TransformerFactory.newInstance();
  			try {
  				Transformer transformer = tf.newTransformer();
  				transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); 
  				transformer.setOutputProperty(OutputKeys.INDENT, "yes"); 
  				transformer.setOutputProperty(OutputKeys.METHOD, "xml"); 
  				// An indent of four spaces is what the +11 offset in encryptBaseInfo assumes.
  				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");   			
  				DOMSource source = new DOMSource(doc.getDocumentElement());  
  				transformer.transform(source, result); 
  			} catch(Exception ex) {
  				// On failure, only the error is printed, and whatever the writer holds, possibly
  				// an empty string, is still returned rather than null.
  				System.err.println("XML.toString(Document): " + ex);  			
  			}
  			
  			// getWriter returns sw, the StringWriter passed to the StreamResult.
  			xmlString = result.getWriter().toString();
  			try {
  				sw.close();
  			} catch (IOException e) {
  				e.printStackTrace();
  			}	
  			
  			return xmlString;			
  		} else {
  			return null;
  		}   		
  	} 
    
}
