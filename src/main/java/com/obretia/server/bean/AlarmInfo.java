/*
 * Holds one alarm rule for a detection item: which task, check type and process it belongs to, the
 * threshold value, unit, comparison symbol and level, plus marker fields that place the item
 * inside a described segment. Apart from plain accessors, it turns a null emergency flag into 1
 * and renders itself in two text forms.
 */
package com.obretia.server.bean;

/**
 * 描述报警信息
 */
public class AlarmInfo {

	/**
	 * Every field is a boxed type or String and starts null, so getters return null for anything
	 * not yet set.
	 */
	private Long id;// 报警信息的ID
	private Long setInfoId;// 报警属于哪一个任务
	private String checkType;// 报警所属的检测类型
	private String processIden;// 报警所属的进程
	private Long metadataId;// 序号
	private Integer showNum;// 第几个检测项
	private String filedCommonts;// 说明
	private String policeState;// 报警状态
	private String policeValue;// 报警默认的值
	private String policeUnit;// 报警值的单位
	private String policeSysmbols; // 报警临界值和返回值之间的比较符号， * 表示检测到数据就会触发异常
	private Integer policeLevel;// 报警级别
	private Integer policeEmergent; //应急预案 0 关闭应急  1 开启应急
	
	private String marker;//段标识   当前检测项是对段的描述，如CPU ==>  全部
	private Integer markerFiledId;//标识序号  
	private Integer markerFiledShowNum;//当前检测项在标识段的第几个filedname  或者 标识多个检测项段再总段（markerFiledId）设置pice(值)
	
	public Long getSetInfoId() {
		return setInfoId;
	}
	public void setSetInfoId(Long setInfoId) {
		this.setInfoId = setInfoId;
	}
	public Long getMetadataId() {
		return metadataId;
	}
	public void setMetadataId(Long metadataId) {
		this.metadataId = metadataId;
	}
	public Integer getShowNum() {
		return showNum;
	}
	public void setShowNum(Integer showNum) {
		this.showNum = showNum;
	}
	public String getPoliceState() {
		return policeState;
	}
	public void setPoliceState(String policeState) {
		this.policeState = policeState;
	}
	public String getPoliceValue() {
		return policeValue;
	}
	public void setPoliceValue(String policeValue) {
		this.policeValue = policeValue;
	}
	public String getPoliceUnit() {
		return policeUnit;
	}
	public void setPoliceUnit(String policeUnit) {
		this.policeUnit = policeUnit;
	}
	public String getPoliceSysmbols() {
		return policeSysmbols;
	}
	public void setPoliceSysmbols(String policeSysmbols) {
		this.policeSysmbols = policeSysmbols;
	}
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Integer getPoliceLevel() {
		return policeLevel;
	}
	public void setPoliceLevel(Integer policeLevel) {
		this.policeLevel = policeLevel;
	}
	public String getCheckType() {
		return checkType;
	}
	public void setCheckType(String checkType) {
		this.checkType = checkType;
	}
	public String getProcessIden() {
		return processIden;
	}
	public void setProcessIden(String processIden) {
		this.processIden = processIden;
	}
	public String getFiledCommonts() {
		return filedCommonts;
	}
	public void setFiledCommonts(String filedCommonts) {
		this.filedCommonts = filedCommonts;
	}
	public Integer getPoliceEmergent() {
		return policeEmergent;
	}
	/**
	 * A null argument is stored as 1, so once this setter has run the field is not null; until it
	 * is called, the field keeps its initial null.
	 */
	public void setPoliceEmergent(Integer policeEmergent) {
		if(policeEmergent==null){
			policeEmergent = 1;
		}
		this.policeEmergent = policeEmergent;
	}
	/**
	 * Shows only four of the fields as a comma-separated key=value list, e.g.
	 * "showNum=2,policeSysmbols=>,policeValue=90,policeLevel=1".
	 */
	@Override
	public String toString() {
		return new StringBuilder()
			.append("showNum=").append(showNum)
			.append(",policeSysmbols=").append(policeSysmbols)
			.append(",policeValue=").append(policeValue)
			.append(",policeLevel=").append(policeLevel)
			.toString();
	}
	
	/**
	 * Joins five fields with "|" in the order showNum, symbols, value, level, comments; a null
	 * field appears as the text "null", so showNum 2, ">", "90", level 1 and a null comment give
	 * "2|>|90|1|null".
	 */
	public String toStringVal(){
		return showNum+"|"+policeSysmbols+"|"+policeValue+"|"+policeLevel+"|"+filedCommonts;
	}
	
	public String getMarker() {
		return marker;
	}
	public void setMarker(String marker) {
		this.marker = marker;
	}
	public Integer getMarkerFiledId() {
		return markerFiledId;
	}
	public void setMarkerFiledId(Integer markerFiledId) {
		this.markerFiledId = markerFiledId;
	}
	public Integer getMarkerFiledShowNum() {
		return markerFiledShowNum;
	}
	public void setMarkerFiledShowNum(Integer markerFiledShowNum) {
		this.markerFiledShowNum = markerFiledShowNum;
	}
	
	
	
}
