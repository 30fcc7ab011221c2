-- Seed data of the management web stand-in: what the management web would have written into the
-- nms database for this data controller on 127.0.0.1 (its server row and IP segment, a node group
-- with two agents, the check types with their metadata and detail tables, detection settings,
-- alarm rules, switches, a mail recipient and the web host). .ci/db-setup loads it after
-- src/main/resources/db/schema.sql.

-- This data controller, managing 127.0.0.0/24 (ipn: the address as an unsigned 32-bit number).
INSERT INTO server_table (id, server_name, server_state, server_ip, server_ipn) VALUES
  (1, 'DataController 127.0.0.1', 0, '127.0.0.1', 2130706433);
INSERT INTO server_ip_segment (server_id, start_ip, start_ipn, end_ip, end_ipn, segment_state) VALUES
  (1, '127.0.0.0', 2130706432, '127.0.0.255', 2130706687, 0);

-- The web host.
INSERT INTO system_table (system_id, system_ip, system_state) VALUES
  (1, '127.0.0.1', 0);

-- A user group of that system and a user in it who receives alarm mail.
INSERT INTO xt_js_jbxx (jsbh, zxbz, type) VALUES
  (1, 0, 1);
INSERT INTO xt_yh_jbxx (yhid, email, is_receiveemail, zxbz) VALUES
  (1, 'nms-admin@localhost', '0', 0);
INSERT INTO xt_yh_js_index (yhid, jsbh) VALUES
  (1, 1);
INSERT INTO gorup_system_table (system_id, user_group_id) VALUES
  (1, 1);

-- Switches: alarm mail on, automatic alarms shown.
INSERT INTO type_table (type_identity, type_state) VALUES
  ('emailflag', 0),
  ('showAutoAlarm', 0);

-- One node group (a leaf at the top of the tree) and the two agents in it (node_type 0 = host),
-- and a switch (node_type 1 = SNMP device): the snmpd the monitor tests start on 127.0.0.1.
INSERT INTO nodegroup_table (group_id, group_name, group_type, group_desc, system_id, is_valid, parent_group_id,
                             leaf_group, group_level, view_level, show_index, group_createtime) VALUES
  (1, 'Loopback agents', 0, 'Agents on 127.0.0.x', 1, 1, 0, 1, 1, 3, 0, NOW());
INSERT INTO node_table (node_id, node_ip, seq_id, node_type, node_name, node_state, system_id, node_group_id, ipn,
                        node_createtime, is_temp) VALUES
  (1, '127.0.0.2', 2, 0, 'agent 127.0.0.2', 0, 1, 1, 2130706434, NOW(), 0),
  (2, '127.0.0.3', 3, 0, 'agent 127.0.0.3', 0, 1, 1, 2130706435, NOW(), 0),
  (3, '127.0.0.1', 1, 1, 'switch 127.0.0.1', 0, 1, 1, 2130706433, NOW(), 0);

-- Check types; check_type_name is what the settings name them (detec.*.str, alarm.snmp.trap.str).
-- is_snmp 2 = not SNMP; the SNMP types are walked under oid.
INSERT INTO check_type_info (id, check_type_name, check_type_name1, table_name, is_snmp, oid, is_schedule, crete_state) VALUES
  (1, 'ping', 'Ping', 'DI_PING', 2, NULL, NULL, 0),
  (2, 'systeminfo', 'System information', 'DI_SYSTEMINFO', 2, NULL, NULL, 0),
  (3, 'systemdate', 'System date', 'DI_SYSTEMDATE', 2, NULL, NULL, 0),
  (4, 'nmsc', 'Agent handshake', 'DI_NMSC', 2, NULL, NULL, 0),
  (5, 'snmptrap', 'SNMP trap', 'DI_SNMPTRAP', 2, NULL, NULL, 0),
  (6, 'switchport', 'Switch ports', 'DI_SWITCHPORT', 1, '1.3.6.1.2.1.2.2.1', NULL, 0),
  (7, 'ifXTable', 'Interface extensions (ifXTable)', 'DI_IFXTABLE', 1, '1.3.6.1.2.1.31.1.1.1', NULL, 0);

-- Columns of each type's detail table, in the order of the detail rows (show_num). switchport's
-- columns 23-38 are computed by SwitchPortThread; their oid is a placeholder that no walk returns
-- (every column needs one), and 37 is the pseudo-OID that SwitchPortThread maps to ifHighSpeed.
INSERT INTO metadata (id, check_type_id, show_num, filed_name, filed_comments, filed_type, oid, state) VALUES
  (1, 1, 1, 'total_num', 'Packets sent', 'NUMBER', NULL, 0),
  (2, 1, 2, 'success_num', 'Packets received', 'NUMBER', NULL, 0),
  (3, 1, 3, 'fail_num', 'Packets lost', 'NUMBER', NULL, 0),
  (4, 1, 4, 'loss_rate', 'Loss rate (%)', 'NUMBER', NULL, 0),
  (5, 1, 5, 'min_time', 'Minimum time (ms)', 'NUMBER', NULL, 0),
  (6, 1, 6, 'max_time', 'Maximum time (ms)', 'NUMBER', NULL, 0),
  (7, 1, 7, 'avg_time', 'Average time (ms)', 'NUMBER', NULL, 0),
  (8, 2, 1, 'host_name', 'Host name', 'VARCHAR2(128)', NULL, 0),
  (9, 2, 2, 'os_info', 'Operating system', 'VARCHAR2(256)', NULL, 0),
  (10, 2, 3, 'cpu_num', 'CPU count', 'NUMBER', NULL, 0),
  (11, 2, 4, 'cpu_usage', 'CPU usage (%)', 'NUMBER', NULL, 0),
  (12, 2, 5, 'mem_total', 'Memory total (MB)', 'NUMBER', NULL, 0),
  (13, 2, 6, 'mem_usage', 'Memory usage (%)', 'NUMBER', NULL, 0),
  (14, 3, 1, 'local_time', 'Server time', 'DATE', NULL, 0),
  (15, 3, 2, 'agent_time', 'Agent time', 'DATE', NULL, 0),
  (16, 3, 3, 'time_diff', 'Difference (min)', 'NUMBER', NULL, 0),
  (17, 4, 1, 'send_command', 'Command', 'VARCHAR2(128)', NULL, 0),
  (18, 4, 2, 'response', 'Response', 'VARCHAR2(512)', NULL, 0),
  (19, 4, 3, 'result_state', 'Result (0 ok, 1 failed)', 'NUMBER', NULL, 0),
  (20, 4, 4, 'send_time', 'Sent', 'DATE', NULL, 0),
  (21, 4, 5, 'receive_time', 'Answered', 'DATE', NULL, 0),
  (22, 4, 6, 'delay_seconds', 'Delay (s)', 'NUMBER', NULL, 0),
  (23, 5, 1, 'trap_oid', 'Trap OID', 'VARCHAR2(256)', NULL, 0),
  (24, 5, 2, 'trap_info', 'Trap content', 'VARCHAR2(1000)', NULL, 0),
  (25, 6, 1, 'ifIndex', 'Index', 'NUMBER', '1.3.6.1.2.1.2.2.1.1', 0),
  (26, 6, 2, 'ifDescr', 'Description', 'VARCHAR2(256)', '1.3.6.1.2.1.2.2.1.2', 0),
  (27, 6, 3, 'ifType', 'Type', 'NUMBER', '1.3.6.1.2.1.2.2.1.3', 0),
  (28, 6, 4, 'ifMtu', 'MTU', 'NUMBER', '1.3.6.1.2.1.2.2.1.4', 0),
  (29, 6, 5, 'ifSpeed', 'Speed (bit/s)', 'NUMBER', '1.3.6.1.2.1.2.2.1.5', 0),
  (30, 6, 6, 'ifPhysAddress', 'MAC address', 'VARCHAR2(64)', '1.3.6.1.2.1.2.2.1.6', 0),
  (31, 6, 7, 'ifAdminStatus', 'Admin status', 'NUMBER', '1.3.6.1.2.1.2.2.1.7', 0),
  (32, 6, 8, 'ifOperStatus', 'Operational status', 'NUMBER', '1.3.6.1.2.1.2.2.1.8', 0),
  (33, 6, 9, 'ifLastChange', 'Last change', 'VARCHAR2(64)', '1.3.6.1.2.1.2.2.1.9', 0),
  (34, 6, 10, 'ifInOctets', 'In octets', 'NUMBER', '1.3.6.1.2.1.2.2.1.10', 0),
  (35, 6, 11, 'ifInUcastPkts', 'In unicast packets', 'NUMBER', '1.3.6.1.2.1.2.2.1.11', 0),
  (36, 6, 12, 'ifInNUcastPkts', 'In non-unicast packets', 'NUMBER', '1.3.6.1.2.1.2.2.1.12', 0),
  (37, 6, 13, 'ifInDiscards', 'In discards', 'NUMBER', '1.3.6.1.2.1.2.2.1.13', 0),
  (38, 6, 14, 'ifInErrors', 'In errors', 'NUMBER', '1.3.6.1.2.1.2.2.1.14', 0),
  (39, 6, 15, 'ifInUnknownProtos', 'In unknown protocols', 'NUMBER', '1.3.6.1.2.1.2.2.1.15', 0),
  (40, 6, 16, 'ifOutOctets', 'Out octets', 'NUMBER', '1.3.6.1.2.1.2.2.1.16', 0),
  (41, 6, 17, 'ifOutUcastPkts', 'Out unicast packets', 'NUMBER', '1.3.6.1.2.1.2.2.1.17', 0),
  (42, 6, 18, 'ifOutNUcastPkts', 'Out non-unicast packets', 'NUMBER', '1.3.6.1.2.1.2.2.1.18', 0),
  (43, 6, 19, 'ifOutDiscards', 'Out discards', 'NUMBER', '1.3.6.1.2.1.2.2.1.19', 0),
  (44, 6, 20, 'ifOutErrors', 'Out errors', 'NUMBER', '1.3.6.1.2.1.2.2.1.20', 0),
  (45, 6, 21, 'ifOutQLen', 'Out queue length', 'NUMBER', '1.3.6.1.2.1.2.2.1.21', 0),
  (46, 6, 22, 'ifSpecific', 'Specific', 'VARCHAR2(256)', '1.3.6.1.2.1.2.2.1.22', 0),
  (47, 6, 23, 'ifInOctetsSpeed', 'In speed (bit/s)', 'NUMBER', '1.3.6.1.2.1.2.2.1.0.23', 0),
  (48, 6, 24, 'ifInPktsSpeed', 'In packets/s', 'NUMBER', '1.3.6.1.2.1.2.2.1.0.24', 0),
  (49, 6, 25, 'ifInDiscardsRate', 'In discards/s', 'NUMBER', '1.3.6.1.2.1.2.2.1.0.25', 0),
  (50, 6, 26, 'ifInErrorsRate', 'In errors/s', 'NUMBER', '1.3.6.1.2.1.2.2.1.0.26', 0),
  (51, 6, 27, 'ifOutOctetsSpeed', 'Out speed (bit/s)', 'NUMBER', '1.3.6.1.2.1.2.2.1.0.27', 0),
  (52, 6, 28, 'ifOutPktsSpeed', 'Out packets/s', 'NUMBER', '1.3.6.1.2.1.2.2.1.0.28', 0),
  (53, 6, 29, 'ifOutDiscardsRate', 'Out discards/s', 'NUMBER', '1.3.6.1.2.1.2.2.1.0.29', 0),
  (54, 6, 30, 'ifOutErrorsRate', 'Out errors/s', 'NUMBER', '1.3.6.1.2.1.2.2.1.0.30', 0),
  (55, 6, 31, 'ifInOctetsOld', 'In octets, first sample', 'NUMBER', '1.3.6.1.2.1.2.2.1.0.31', 0),
  (56, 6, 32, 'ifInUcastPktsOld', 'In unicast packets, first sample', 'NUMBER', '1.3.6.1.2.1.2.2.1.0.32', 0),
  (57, 6, 33, 'ifInNUcastPktsOld', 'In non-unicast packets, first sample', 'NUMBER', '1.3.6.1.2.1.2.2.1.0.33', 0),
  (58, 6, 34, 'ifOutOctetsOld', 'Out octets, first sample', 'NUMBER', '1.3.6.1.2.1.2.2.1.0.34', 0),
  (59, 6, 35, 'ifOutUcastPktsOld', 'Out unicast packets, first sample', 'NUMBER', '1.3.6.1.2.1.2.2.1.0.35', 0),
  (60, 6, 36, 'ifOutNUcastPktsOld', 'Out non-unicast packets, first sample', 'NUMBER', '1.3.6.1.2.1.2.2.1.0.36', 0),
  (61, 6, 37, 'ifHighSpeed', 'High speed (Mbit/s)', 'NUMBER', '1.3.6.1.2.1.31.1.1.1.15.1.1000000', 0),
  (62, 6, 38, 'counter64', '64-bit counters (1 yes, 0 no)', 'NUMBER', '1.3.6.1.2.1.2.2.1.0.38', 0),
  (63, 7, 1, 'ifName', 'Name', 'VARCHAR2(256)', '1.3.6.1.2.1.31.1.1.1.1', 0),
  (64, 7, 2, 'ifInMulticastPkts', 'In multicast packets', 'NUMBER', '1.3.6.1.2.1.31.1.1.1.2', 0),
  (65, 7, 3, 'ifInBroadcastPkts', 'In broadcast packets', 'NUMBER', '1.3.6.1.2.1.31.1.1.1.3', 0),
  (66, 7, 4, 'ifOutMulticastPkts', 'Out multicast packets', 'NUMBER', '1.3.6.1.2.1.31.1.1.1.4', 0),
  (67, 7, 5, 'ifOutBroadcastPkts', 'Out broadcast packets', 'NUMBER', '1.3.6.1.2.1.31.1.1.1.5', 0),
  (68, 7, 6, 'ifHCInOctets', 'In octets (64-bit)', 'NUMBER', '1.3.6.1.2.1.31.1.1.1.6', 0),
  (69, 7, 7, 'ifHCInUcastPkts', 'In unicast packets (64-bit)', 'NUMBER', '1.3.6.1.2.1.31.1.1.1.7', 0),
  (70, 7, 8, 'ifHCInMulticastPkts', 'In multicast packets (64-bit)', 'NUMBER', '1.3.6.1.2.1.31.1.1.1.8', 0),
  (71, 7, 9, 'ifHCInBroadcastPkts', 'In broadcast packets (64-bit)', 'NUMBER', '1.3.6.1.2.1.31.1.1.1.9', 0),
  (72, 7, 10, 'ifHCOutOctets', 'Out octets (64-bit)', 'NUMBER', '1.3.6.1.2.1.31.1.1.1.10', 0),
  (73, 7, 11, 'ifHCOutUcastPkts', 'Out unicast packets (64-bit)', 'NUMBER', '1.3.6.1.2.1.31.1.1.1.11', 0),
  (74, 7, 12, 'ifHCOutMulticastPkts', 'Out multicast packets (64-bit)', 'NUMBER', '1.3.6.1.2.1.31.1.1.1.12', 0),
  (75, 7, 13, 'ifHCOutBroadcastPkts', 'Out broadcast packets (64-bit)', 'NUMBER', '1.3.6.1.2.1.31.1.1.1.13', 0),
  (76, 7, 14, 'ifLinkUpDownTrapEnable', 'Link trap enabled', 'NUMBER', '1.3.6.1.2.1.31.1.1.1.14', 0),
  (77, 7, 15, 'ifHighSpeed', 'High speed (Mbit/s)', 'NUMBER', '1.3.6.1.2.1.31.1.1.1.15', 0),
  (78, 7, 16, 'ifPromiscuousMode', 'Promiscuous mode', 'NUMBER', '1.3.6.1.2.1.31.1.1.1.16', 0),
  (79, 7, 17, 'ifConnectorPresent', 'Connector present', 'NUMBER', '1.3.6.1.2.1.31.1.1.1.17', 0),
  (80, 7, 18, 'ifAlias', 'Alias', 'VARCHAR2(256)', '1.3.6.1.2.1.31.1.1.1.18', 0),
  (81, 7, 19, 'ifCounterDiscontinuityTime', 'Counter discontinuity time', 'VARCHAR2(64)', '1.3.6.1.2.1.31.1.1.1.19', 0);

-- Detection settings, one per check type (ids stay below 1000 and seq ids below 100000:
-- DetectInfo.computeId keeps 3 and 5 digits of them). check_way 0 = polled by this server,
-- 1 = reported by the agents. Targets: node_groups_id only = the group's nodes; node_ips_id (with
-- the nodes' group) = those nodes; neither = every node.
INSERT INTO detection_set_info (id, check_type_id, node_ips_id, node_groups_id, check_gap, check_out_time, check_max_times,
                                check_way, process_iden, process_iden_name, process_file, process_path, process_search_keycode,
                                detection_set_state, plan_check_time, is_control_start, control_start_time, upload_gap,
                                view_level, contact_user_ids, create_user_id, create_usergroup_id, system_id) VALUES
  (1, 1, NULL, '1', 1, 3, 2, 0, 'ping', 'Ping the agents', NULL, NULL, NULL,
   1, '2024-01-01 00:00:00', '1', NULL, 1, 3, NULL, 1, 1, 1),
  (2, 2, NULL, NULL, 5, 60, 1, 1, 'systeminfo', 'Agents'' system information', NULL, NULL, NULL,
   1, '2024-01-01 00:00:00', '1', NULL, 5, 2, NULL, 1, 1, 1),
  (3, 3, '1,2', '1', 5, 10, 1, 0, 'systemdate', 'Agents'' clocks', NULL, NULL, NULL,
   1, '2024-01-01 00:00:00', '1', NULL, 5, 3, '1', 1, 1, 1),
  (4, 4, NULL, '1', 1, 10, 1, 0, 'nmsc', 'Agent handshake', NULL, NULL, NULL,
   1, '2024-01-01 00:00:00', '1', NULL, 1, 3, NULL, 1, 1, 1),
  (5, 5, NULL, NULL, 5, 10, 1, 0, 'snmptrap', 'SNMP traps', NULL, NULL, NULL,
   1, '2024-01-01 00:00:00', '1', NULL, 5, 3, NULL, 1, 1, 1),
  (6, 6, NULL, '1', 5, 5, 2, 0, 'switchport', 'Switch ports', NULL, NULL, NULL,
   1, '2024-01-01 00:00:00', '1', NULL, 5, 3, NULL, 1, 1, 1),
  (7, 7, NULL, '1', 5, 5, 2, 0, 'ifXTable', 'Interface extensions', NULL, NULL, NULL,
   1, '2024-01-01 00:00:00', '1', NULL, 5, 3, NULL, 1, 1, 1);

-- Alarm rules (police_state 0 = in use; a lower police_level is more severe).
INSERT INTO data_police_relation (id, detection_set_info_id, metadata_id, police_state, police_value, police_unit,
                                  police_symbols, police_level, police_emergent, marker, marker_filed_id) VALUES
  (1, 2, 11, 0, '90', '%', '>', 2, 0, NULL, NULL),
  (2, 2, 13, 0, '90', '%', '>', 2, 0, NULL, NULL),
  (3, 3, 16, 0, '5', 'min', '>', 1, 1, NULL, NULL),
  (4, 4, 19, 0, '0', NULL, '>', 1, 1, NULL, NULL),
  (5, 6, 32, 0, '1', NULL, '>', 3, 0, NULL, NULL);

-- The detail tables: detection_info_id, the type's metadata columns (DATE as DATETIME, NUMBER as
-- DOUBLE, VARCHAR2(n) as VARCHAR(n)), then the columns every detail row carries.
CREATE TABLE DI_PING (
  detection_info_id BIGINT,
  total_num DOUBLE,
  success_num DOUBLE,
  fail_num DOUBLE,
  loss_rate DOUBLE,
  min_time DOUBLE,
  max_time DOUBLE,
  avg_time DOUBLE,
  seq_id BIGINT,
  detectioned_state INT,
  detection_set_info_id BIGINT,
  data_check_time_digital BIGINT,
  data_check_time DATETIME,
  data_arrive_time_digital BIGINT,
  data_arrive_time DATETIME
);

CREATE TABLE DI_SYSTEMINFO (
  detection_info_id BIGINT,
  host_name VARCHAR(128),
  os_info VARCHAR(256),
  cpu_num DOUBLE,
  cpu_usage DOUBLE,
  mem_total DOUBLE,
  mem_usage DOUBLE,
  seq_id BIGINT,
  detectioned_state INT,
  detection_set_info_id BIGINT,
  data_check_time_digital BIGINT,
  data_check_time DATETIME,
  data_arrive_time_digital BIGINT,
  data_arrive_time DATETIME
);

CREATE TABLE DI_SYSTEMDATE (
  detection_info_id BIGINT,
  local_time DATETIME,
  agent_time DATETIME,
  time_diff DOUBLE,
  seq_id BIGINT,
  detectioned_state INT,
  detection_set_info_id BIGINT,
  data_check_time_digital BIGINT,
  data_check_time DATETIME,
  data_arrive_time_digital BIGINT,
  data_arrive_time DATETIME
);

CREATE TABLE DI_NMSC (
  detection_info_id BIGINT,
  send_command VARCHAR(128),
  response VARCHAR(512),
  result_state DOUBLE,
  send_time DATETIME,
  receive_time DATETIME,
  delay_seconds DOUBLE,
  seq_id BIGINT,
  detectioned_state INT,
  detection_set_info_id BIGINT,
  data_check_time_digital BIGINT,
  data_check_time DATETIME,
  data_arrive_time_digital BIGINT,
  data_arrive_time DATETIME
);

CREATE TABLE DI_SNMPTRAP (
  detection_info_id BIGINT,
  trap_oid VARCHAR(256),
  trap_info VARCHAR(1000),
  seq_id BIGINT,
  detectioned_state INT,
  detection_set_info_id BIGINT,
  data_check_time_digital BIGINT,
  data_check_time DATETIME,
  data_arrive_time_digital BIGINT,
  data_arrive_time DATETIME
);

CREATE TABLE DI_SWITCHPORT (
  detection_info_id BIGINT,
  ifIndex DOUBLE,
  ifDescr VARCHAR(256),
  ifType DOUBLE,
  ifMtu DOUBLE,
  ifSpeed DOUBLE,
  ifPhysAddress VARCHAR(64),
  ifAdminStatus DOUBLE,
  ifOperStatus DOUBLE,
  ifLastChange VARCHAR(64),
  ifInOctets DOUBLE,
  ifInUcastPkts DOUBLE,
  ifInNUcastPkts DOUBLE,
  ifInDiscards DOUBLE,
  ifInErrors DOUBLE,
  ifInUnknownProtos DOUBLE,
  ifOutOctets DOUBLE,
  ifOutUcastPkts DOUBLE,
  ifOutNUcastPkts DOUBLE,
  ifOutDiscards DOUBLE,
  ifOutErrors DOUBLE,
  ifOutQLen DOUBLE,
  ifSpecific VARCHAR(256),
  ifInOctetsSpeed DOUBLE,
  ifInPktsSpeed DOUBLE,
  ifInDiscardsRate DOUBLE,
  ifInErrorsRate DOUBLE,
  ifOutOctetsSpeed DOUBLE,
  ifOutPktsSpeed DOUBLE,
  ifOutDiscardsRate DOUBLE,
  ifOutErrorsRate DOUBLE,
  ifInOctetsOld DOUBLE,
  ifInUcastPktsOld DOUBLE,
  ifInNUcastPktsOld DOUBLE,
  ifOutOctetsOld DOUBLE,
  ifOutUcastPktsOld DOUBLE,
  ifOutNUcastPktsOld DOUBLE,
  ifHighSpeed DOUBLE,
  counter64 DOUBLE,
  seq_id BIGINT,
  detectioned_state INT,
  detection_set_info_id BIGINT,
  data_check_time_digital BIGINT,
  data_check_time DATETIME,
  data_arrive_time_digital BIGINT,
  data_arrive_time DATETIME
);

CREATE TABLE DI_IFXTABLE (
  detection_info_id BIGINT,
  ifName VARCHAR(256),
  ifInMulticastPkts DOUBLE,
  ifInBroadcastPkts DOUBLE,
  ifOutMulticastPkts DOUBLE,
  ifOutBroadcastPkts DOUBLE,
  ifHCInOctets DOUBLE,
  ifHCInUcastPkts DOUBLE,
  ifHCInMulticastPkts DOUBLE,
  ifHCInBroadcastPkts DOUBLE,
  ifHCOutOctets DOUBLE,
  ifHCOutUcastPkts DOUBLE,
  ifHCOutMulticastPkts DOUBLE,
  ifHCOutBroadcastPkts DOUBLE,
  ifLinkUpDownTrapEnable DOUBLE,
  ifHighSpeed DOUBLE,
  ifPromiscuousMode DOUBLE,
  ifConnectorPresent DOUBLE,
  ifAlias VARCHAR(256),
  ifCounterDiscontinuityTime VARCHAR(64),
  seq_id BIGINT,
  detectioned_state INT,
  detection_set_info_id BIGINT,
  data_check_time_digital BIGINT,
  data_check_time DATETIME,
  data_arrive_time_digital BIGINT,
  data_arrive_time DATETIME
);
