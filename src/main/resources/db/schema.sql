-- Schema of the data controller's database on MariaDB: the tables, columns and views its SQL reads
-- and writes. .ci/db-setup feeds this file to the `mariadb` client, then the web stand-in's seed.
-- The server runs with lower_case_table_names=1 and sql_mode PIPES_AS_CONCAT,EMPTY_STRING_IS_NULL
-- (mariadb.cnf). Dates the code passes through to_date/to_char are DATETIME; *_digital columns
-- hold epoch milliseconds. The detail tables (one per check_type_info.table_name) are made by the
-- management web, so they are in its seed, not here.

-- ---------------------------------------------------------------------------------------------
-- Written by the management web, read by the server
-- ---------------------------------------------------------------------------------------------

-- Switches: 'emailflag' (email rows on), 'showAutoAlarm'; type_state 0 means on.
CREATE TABLE type_table (
  type_identity VARCHAR(64) NOT NULL PRIMARY KEY,
  type_state INT
);

-- Data controllers; a server finds its own row by server_ip. server_state 0 = active.
CREATE TABLE server_table (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  server_name VARCHAR(128),
  server_state INT,
  server_ip VARCHAR(64),
  server_ipn BIGINT
);

-- IP ranges a data controller manages; *_ipn is the address as an unsigned 32-bit number.
-- segment_state -1 = off.
CREATE TABLE server_ip_segment (
  server_id BIGINT,
  start_ip VARCHAR(64),
  start_ipn BIGINT,
  end_ip VARCHAR(64),
  end_ipn BIGINT,
  segment_state INT
);

-- Web hosts ("systems"); system_state 0 = active.
CREATE TABLE system_table (
  system_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  system_ip VARCHAR(64),
  system_state INT
);

-- User groups of a system (the name is spelled so in the code).
CREATE TABLE gorup_system_table (
  system_id BIGINT,
  user_group_id BIGINT
);

-- Users; is_receiveemail '0' = receives alarm mail, zxbz 0 = not cancelled.
CREATE TABLE xt_yh_jbxx (
  yhid BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  email VARCHAR(256),
  is_receiveemail CHAR(1),
  zxbz INT
);

-- Roles / user groups; zxbz 0 = not cancelled, type 1 = user group.
CREATE TABLE xt_js_jbxx (
  jsbh BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  zxbz INT,
  type INT
);

-- User to role.
CREATE TABLE xt_yh_js_index (
  yhid BIGINT,
  jsbh BIGINT
);

-- Check types. table_name names the type's detail table; is_snmp NULL counts as 2 (not SNMP),
-- oid is the root walked for SNMP types; crete_state 0 = in use. It must not have check_way,
-- check_out_time, check_max_times or detection_set_state: those are selected unqualified next to it.
CREATE TABLE check_type_info (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  check_type_name VARCHAR(64),
  check_type_name1 VARCHAR(128),
  table_name VARCHAR(64),
  is_snmp INT,
  oid VARCHAR(256),
  is_schedule VARCHAR(16),
  crete_state INT
);

-- Columns of the detail tables, by check type. filed_type keeps Oracle's spelling ('DATE',
-- 'NUMBER', 'VARCHAR2(n)'), which the parsers read. state 0 = in use.
CREATE TABLE metadata (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  check_type_id BIGINT,
  show_num INT,
  filed_name VARCHAR(64),
  filed_comments VARCHAR(256),
  filed_type VARCHAR(32),
  oid VARCHAR(256),
  state INT
);

-- Detection settings. node_ips_id / node_groups_id are comma lists of node_table.node_id /
-- nodegroup_table.group_id; check_gap in minutes, check_out_time in seconds; check_way 0 = polled
-- by this server, 1 = reported by the agent; detection_set_state 1 = on; contact_user_ids is a
-- comma list of xt_yh_jbxx.yhid. It must not have is_schedule (selected unqualified next to
-- check_type_info).
CREATE TABLE detection_set_info (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  check_type_id BIGINT,
  node_ips_id VARCHAR(2000),
  node_groups_id VARCHAR(2000),
  check_gap BIGINT,
  check_out_time BIGINT,
  check_max_times BIGINT,
  check_way INT,
  process_iden VARCHAR(128),
  process_iden_name VARCHAR(256),
  process_file VARCHAR(256),
  process_path VARCHAR(512),
  process_search_keycode VARCHAR(256),
  detection_set_state INT,
  plan_check_time DATETIME,
  is_control_start VARCHAR(16),
  control_start_time DATETIME,
  upload_gap BIGINT,
  view_level INT,
  contact_user_ids VARCHAR(2000),
  create_user_id BIGINT,
  create_usergroup_id BIGINT,
  system_id BIGINT
);

-- Alarm rules of a setting on one metadata column; police_state 0 = in use.
CREATE TABLE data_police_relation (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  detection_set_info_id BIGINT,
  metadata_id BIGINT,
  police_state INT,
  police_value VARCHAR(256),
  police_unit VARCHAR(32),
  police_symbols VARCHAR(16),
  police_level INT,
  police_emergent INT,
  marker VARCHAR(256),
  marker_filed_id INT
);

-- Switch ports watched per node (seqid = node_table.seq_id).
CREATE TABLE node_figure_info (
  seqid BIGINT,
  name_flag VARCHAR(256),
  port_set_state INT,
  is_leaf INT
);

-- Files of a mission.
CREATE TABLE mission_file_information (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  mission_id BIGINT,
  file_name VARCHAR(512),
  md5_value VARCHAR(64)
);

-- Parameters of missions of type 1, 4 and 6 (mission_state_table.mission_type).
CREATE TABLE mission_parameter_table1 (
  mission_id BIGINT NOT NULL PRIMARY KEY,
  node_groups_id VARCHAR(2000),
  node_ips_id VARCHAR(2000),
  command_para VARCHAR(4000)
);

CREATE TABLE mission_parameter_table4 (
  mission_id BIGINT NOT NULL PRIMARY KEY,
  node_groups_id VARCHAR(2000),
  node_ips_id VARCHAR(2000),
  command_type INT,
  command_ename VARCHAR(256),
  command_para VARCHAR(4000),
  max_return INT,
  version BIGINT
);

CREATE TABLE mission_parameter_table6 (
  mission_id BIGINT NOT NULL PRIMARY KEY,
  node_groups_id VARCHAR(2000),
  node_ips_id VARCHAR(2000),
  command_type INT,
  command_ename VARCHAR(256),
  command_para VARCHAR(4000),
  source_path VARCHAR(512),
  target_path VARCHAR(512),
  check_value VARCHAR(64),
  old_task_id BIGINT,
  start_time DATETIME,
  version BIGINT
);

-- ---------------------------------------------------------------------------------------------
-- Written by the server too
-- ---------------------------------------------------------------------------------------------

-- Nodes. seq_id is the agent's id (new ones from seq_seq_id); node_type 0 = host, 1 = SNMP
-- device; node_state 0 = active; ipn is node_ip as an unsigned 32-bit number. ipn is in no other
-- table: the code appends an unqualified "ipn" condition to joins with this table.
CREATE TABLE node_table (
  node_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  node_ip VARCHAR(64),
  seq_id BIGINT,
  node_type INT,
  node_name VARCHAR(256),
  node_state INT,
  system_id BIGINT,
  node_group_id BIGINT,
  ipn BIGINT,
  snmp_version INT,
  node_username VARCHAR(128),
  node_password VARCHAR(256),
  node_system_type INT,
  node_createtime DATETIME,
  is_temp INT
);

-- Node groups, a tree by parent_group_id (0 at the top); is_valid 1 = in use.
CREATE TABLE nodegroup_table (
  group_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  group_name VARCHAR(256),
  group_type INT,
  group_desc VARCHAR(512),
  system_id BIGINT,
  is_valid INT,
  parent_group_id BIGINT,
  leaf_group INT,
  group_level INT,
  view_level INT,
  show_index INT,
  group_createtime DATETIME
);

-- Missions (rows made by the web, states updated by the server). mission_id and the loop rounds'
-- cur_mission_id land in the same result column (mission_result_table4.mission_id), so the two
-- AUTO_INCREMENTs are kept apart: missions count from 1, rounds from 1000000000.
CREATE TABLE mission_state_table (
  mission_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  mission_name VARCHAR(256),
  mission_type INT,
  mission_state INT,
  system_id BIGINT,
  group_id BIGINT,
  start_time DATETIME,
  end_time DATETIME,
  create_time DATETIME,
  is_loop INT,
  loop_delay BIGINT,
  auto_desc VARCHAR(2000),
  mission_state_desc VARCHAR(2000),
  view_level INT,
  user_id BIGINT,
  contact_user_ids VARCHAR(2000)
);

-- Rounds of looping missions.
CREATE TABLE loopmission_state_table (
  cur_mission_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  mission_id BIGINT,
  mission_state INT,
  start_time DATETIME,
  end_time DATETIME
) AUTO_INCREMENT = 1000000000;

-- Results per mission (or loop round) and node.
CREATE TABLE mission_result_table1 (
  mission_id BIGINT NOT NULL,
  seq_id BIGINT NOT NULL,
  result INT,
  result_desc VARCHAR(4000),
  PRIMARY KEY (mission_id, seq_id)
);

CREATE TABLE mission_result_table4 (
  mission_id BIGINT NOT NULL,
  seq_id BIGINT NOT NULL,
  result INT,
  result_detail INT,
  result_desc VARCHAR(4000),
  file_info VARCHAR(2000),
  PRIMARY KEY (mission_id, seq_id)
);

CREATE TABLE mission_result_table6 (
  mission_id BIGINT NOT NULL,
  seq_id BIGINT NOT NULL,
  result INT,
  result_desc VARCHAR(4000),
  PRIMARY KEY (mission_id, seq_id)
);

-- Detection history. id is computed by the code (DetectInfo.computeId); sequence is a counter
-- the code seeds from max(SEQUENCE).
CREATE TABLE detection_info (
  id BIGINT NOT NULL PRIMARY KEY,
  detection_set_info_id BIGINT,
  seq_id BIGINT,
  check_way INT,
  detection_state_info TEXT,
  performace_data TEXT,
  current_times INT,
  start_time DATETIME,
  wait_time INT,
  delay_time INT,
  next_check_time DATETIME,
  off_line INT,
  police_level INT,
  police_emergent INT,
  data_check_time DATETIME,
  data_arrive_time DATETIME,
  detectioned_state INT,
  node_ip VARCHAR(64),
  status_change_time DATETIME,
  data_check_time_digital BIGINT,
  data_arrive_time_digital BIGINT,
  sequence BIGINT
);

-- Latest state per setting and node (detection_set_info_id, seq_id).
CREATE TABLE detection_info_new (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  detection_set_info_id BIGINT,
  seq_id BIGINT,
  check_way INT,
  detection_state_info TEXT,
  performace_data TEXT,
  current_times INT,
  start_time DATETIME,
  wait_time INT,
  delay_time INT,
  next_check_time DATETIME,
  off_line INT,
  police_level INT,
  police_emergent INT,
  data_check_time DATETIME,
  data_arrive_time DATETIME,
  detectioned_state INT,
  node_ip VARCHAR(64),
  status_change_time DATETIME,
  data_check_time_digital BIGINT,
  data_arrive_time_digital BIGINT,
  detection_info_id BIGINT,
  valid INT DEFAULT 1
);

-- Abnormal and changed detections. id is not unique (some inserts give the detection_info id,
-- others none).
CREATE TABLE detection_info_warning (
  id BIGINT,
  detection_info_id BIGINT,
  detection_set_info_id BIGINT,
  seq_id BIGINT,
  check_way INT,
  detection_state_info TEXT,
  performace_data TEXT,
  current_times INT,
  start_time DATETIME,
  delay_time INT,
  next_check_time DATETIME,
  police_level INT,
  police_emergent INT,
  data_check_time DATETIME,
  data_arrive_time DATETIME,
  detectioned_state INT,
  status_change_time DATETIME,
  data_check_time_digital BIGINT,
  data_arrive_time_digital BIGINT,
  valid INT DEFAULT 1
);

-- The systeminfo type's network cards and disks.
CREATE TABLE di_systeminfo_net (
  detection_info_id BIGINT,
  net_name VARCHAR(256),
  net_state VARCHAR(64),
  net_speed VARCHAR(64),
  net_ip VARCHAR(256),
  net_submask VARCHAR(256),
  net_gateway VARCHAR(256),
  net_mac VARCHAR(64),
  data_check_time DATETIME,
  data_arrive_time DATETIME,
  data_check_time_digital BIGINT,
  data_arrive_time_digital BIGINT,
  detection_set_info_id BIGINT,
  seq_id BIGINT,
  detectioned_state INT
);

CREATE TABLE di_systeminfo_disk (
  detection_info_id BIGINT,
  disk_rang VARCHAR(256),
  disk_size VARCHAR(64),
  data_check_time DATETIME,
  data_arrive_time DATETIME,
  data_check_time_digital BIGINT,
  data_arrive_time_digital BIGINT,
  detection_set_info_id BIGINT,
  seq_id BIGINT,
  detectioned_state INT
);

-- Mail queue (sent by another component); send_flag 0 = pending.
CREATE TABLE email_table (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  to_address VARCHAR(256),
  action_type INT,
  content VARCHAR(4000),
  send_flag INT,
  action_ip VARCHAR(64),
  action_date DATETIME,
  action_desc VARCHAR(512),
  send_level INT,
  create_time DATETIME
);

-- The server's own errors; error_state 1 = open.
CREATE TABLE nms_error_info (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  error_code VARCHAR(64),
  error_time DATETIME,
  errort_getip VARCHAR(64),
  errort_ip VARCHAR(64),
  error_state INT,
  error_des VARCHAR(2000),
  state_update_time DATETIME
);

-- Change records between web, server and agents; state 1 = to send.
CREATE TABLE event_record_library (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  record_type VARCHAR(16),
  record_command VARCHAR(128),
  record_content TEXT,
  seq_ids BIGINT,
  state INT,
  nmsserver_id BIGINT,
  create_time DATETIME
);

-- ---------------------------------------------------------------------------------------------
-- Sequences: OracleToMysql turns "x.nextval" / "x.currval" into seq_nextval('x') / seq_currval('x')
-- (nextval.function.name / currval.function.name). name compares without case: the code reads
-- 'SEQ_DETECTION_INFO' and passes 'seq_detection_info'.
-- ---------------------------------------------------------------------------------------------

CREATE TABLE sys_sequence (
  name VARCHAR(64) NOT NULL PRIMARY KEY,
  current_value BIGINT NOT NULL,
  increment INT NOT NULL DEFAULT 1
);

-- seq_seq_id: node_table.seq_id of new agents; seq_detection_info: blocks of detection ids.
INSERT INTO sys_sequence (name, current_value, increment) VALUES
  ('seq_seq_id', 1000, 1),
  ('SEQ_DETECTION_INFO', 0, 1000);

DELIMITER //

-- Advances the sequence by its increment and returns the new value.
CREATE FUNCTION seq_nextval(seq_name VARCHAR(64)) RETURNS BIGINT
MODIFIES SQL DATA
BEGIN
  UPDATE sys_sequence SET current_value = current_value + increment WHERE name = seq_name;
  RETURN (SELECT current_value FROM sys_sequence WHERE name = seq_name);
END//

-- Returns the sequence's current value.
CREATE FUNCTION seq_currval(seq_name VARCHAR(64)) RETURNS BIGINT
READS SQL DATA
BEGIN
  RETURN (SELECT current_value FROM sys_sequence WHERE name = seq_name);
END//

DELIMITER ;

-- ---------------------------------------------------------------------------------------------
-- Views
-- ---------------------------------------------------------------------------------------------

-- Detection settings spread over their targets: a setting with neither list gives one row with
-- the target columns NULL; one with node_groups_id only gives a row per group; one with
-- node_ips_id gives a row per node (with the node's group). It must not have is_snmp.
CREATE VIEW v_detection_set_info AS
SELECT dsi.id, dsi.check_type_id, dsi.node_ips_id, dsi.node_groups_id, dsi.check_gap,
       dsi.check_out_time, dsi.check_max_times, dsi.check_way, dsi.process_iden, dsi.process_file,
       dsi.process_path, dsi.process_search_keycode, dsi.detection_set_state, dsi.plan_check_time,
       dsi.is_control_start, dsi.control_start_time, dsi.upload_gap, dsi.view_level,
       NULL node_group_id, NULL is_valid, NULL node_id, NULL node_state, NULL seq_id
  FROM detection_set_info dsi
 WHERE dsi.node_groups_id IS NULL AND dsi.node_ips_id IS NULL
UNION ALL
SELECT dsi.id, dsi.check_type_id, dsi.node_ips_id, dsi.node_groups_id, dsi.check_gap,
       dsi.check_out_time, dsi.check_max_times, dsi.check_way, dsi.process_iden, dsi.process_file,
       dsi.process_path, dsi.process_search_keycode, dsi.detection_set_state, dsi.plan_check_time,
       dsi.is_control_start, dsi.control_start_time, dsi.upload_gap, dsi.view_level,
       ngt.group_id, ngt.is_valid, NULL, NULL, NULL
  FROM detection_set_info dsi
  JOIN nodegroup_table ngt ON FIND_IN_SET(ngt.group_id, dsi.node_groups_id)
 WHERE dsi.node_ips_id IS NULL
UNION ALL
SELECT dsi.id, dsi.check_type_id, dsi.node_ips_id, dsi.node_groups_id, dsi.check_gap,
       dsi.check_out_time, dsi.check_max_times, dsi.check_way, dsi.process_iden, dsi.process_file,
       dsi.process_path, dsi.process_search_keycode, dsi.detection_set_state, dsi.plan_check_time,
       dsi.is_control_start, dsi.control_start_time, dsi.upload_gap, dsi.view_level,
       nt.node_group_id, ngt.is_valid, nt.node_id, nt.node_state, nt.seq_id
  FROM detection_set_info dsi
  JOIN node_table nt ON FIND_IN_SET(nt.node_id, dsi.node_ips_id)
  LEFT JOIN nodegroup_table ngt ON ngt.group_id = nt.node_group_id;

-- Groups a mission of type 4 / 6 applies to: its node_groups_id, and the group of each node in
-- its node_ips_id.
CREATE VIEW v_mission_node_group_4 AS
SELECT mpt.mission_id, ngt.group_id node_group_id
  FROM mission_parameter_table4 mpt
  JOIN nodegroup_table ngt ON FIND_IN_SET(ngt.group_id, mpt.node_groups_id)
UNION
SELECT mpt.mission_id, nt.node_group_id
  FROM mission_parameter_table4 mpt
  JOIN node_table nt ON FIND_IN_SET(nt.node_id, mpt.node_ips_id);

CREATE VIEW v_mission_node_group_6 AS
SELECT mpt.mission_id, ngt.group_id node_group_id
  FROM mission_parameter_table6 mpt
  JOIN nodegroup_table ngt ON FIND_IN_SET(ngt.group_id, mpt.node_groups_id)
UNION
SELECT mpt.mission_id, nt.node_group_id
  FROM mission_parameter_table6 mpt
  JOIN node_table nt ON FIND_IN_SET(nt.node_id, mpt.node_ips_id);
