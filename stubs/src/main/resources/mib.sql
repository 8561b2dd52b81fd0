-- Stand-in for a device's MIB (the device can't be had here): one row per table, for vendor
-- prefix hm2 and for the JSON-RPC tables. MIBHTTPDriver runs it once per stand-in device.
create table system (sysName varchar(64), sysDescr varchar(128));
insert into system values ('stand-in', 'stand-in device');
create table [systemUtility.config.systemInfo.get] (Name varchar(64), Description varchar(128));
insert into [systemUtility.config.systemInfo.get] values ('stand-in', 'stand-in device');

create table hm2DeviceMgmtGroup (hm2DevMgmtProductDescr varchar(64), hm2DevMgmtSerialNumber varchar(32));
insert into hm2DeviceMgmtGroup values ('StandIn Rail Switch', 'SI0000000001');
create table [systemUtility.status.boardinfo.get] (BoardType varchar(64), BoardSerial varchar(32));
insert into [systemUtility.status.boardinfo.get] values ('StandIn Board', 'SI0000000002');

create table dot1dBase (dot1dBaseBridgeAddress varchar(17));
insert into dot1dBase values ('0a:00:27:00:00:01');
create table [ip.status.interface.link.get] (Interface varchar(16), macAddress varchar(17));
insert into [ip.status.interface.link.get] values ('vlan1', '0a:00:27:00:00:02');

create table hm2NetHiDiscoveryGroup (hm2NetHiDiscoveryOperation int, hm2NetHiDiscoveryMode int, hm2NetHiDiscoveryBlinking int);
insert into hm2NetHiDiscoveryGroup values (1, 1, 2);
create table [hidiscoveryv2.config.global.get] (Operation int, Mode int, Blinking int);
insert into [hidiscoveryv2.config.global.get] values (1, 2, 2);
create synonym [hidiscoveryv2.config.global.set] for [hidiscoveryv2.config.global.get];

create table hm2NetStaticGroup (hm2NetLocalIPAddr binary(4), hm2NetPrefixLength bigint, hm2NetGatewayIPAddr binary(4), hm2NetConfigProtocol int);
insert into hm2NetStaticGroup values (X'C000020A', 24, X'C0000201', 1);
create table [ip.config.interface.ipv4.get] (Interface varchar(16), ipv4Address varchar(15), prefixSize int, enableDhcpClient boolean);
insert into [ip.config.interface.ipv4.get] values ('vlan1', '192.0.2.11', 25, true);
create table [ip.config.route.ipv4.get] (Interface varchar(16), nextHop varchar(15));
insert into [ip.config.route.ipv4.get] values ('vlan1', '192.0.2.1');

create table hm2NetIPv6LocalAddrEntry (hm2NetIPv6LocalAddrPrefixType int, hm2NetIPv6LocalAddrPrefix binary(16),
  hm2NetIPv6LocalAddrPrefixLength int, hm2NetIPv6LocalAddr binary(16), hm2NetIPv6LocalAddrStatus int default 1,
  hm2NetIPv6LocalAddrOrigin int default 2, hm2NetIPv6LocalAddrEuiFlag int default 2);
insert into hm2NetIPv6LocalAddrEntry values (1, X'fe800000000000000000000000000000', 64,
  X'fe800000000000000000000000000001', 1, 5, 1);

create table hm2DeviceMgmtActionGroup (hm2DevMgmtActionReset int);
insert into hm2DeviceMgmtActionGroup values (1);

create table hm2DeviceMgmtSoftwareVersionGroup (hm2DevMgmtSwVersAllowUnsigned int);
insert into hm2DeviceMgmtSoftwareVersionGroup values (2);
create table hm2DeviceMgmtSoftwareSecureBootGroup (hm2DevMgmtSwSecureBootAdminStatus int);
insert into hm2DeviceMgmtSoftwareSecureBootGroup values (1);

create table hm2FileMgmtStatusGroup (hm2FMNvmState int);
insert into hm2FileMgmtStatusGroup values (2);
create table hm2FileMgmtActionGroup (hm2FMActionStatus int, hm2FMActionActivateKey int, hm2FMActionActivateResult int,
  hm2FMActionResult int, hm2FMActionActivateResultText varchar(64), hm2FMActionResultText varchar(64));
insert into hm2FileMgmtActionGroup values (1, 7, 1, 1, 'ok', 'ok');
create table hm2FMActionEntry (hm2FMActionActivate int, hm2FMActionType int, hm2FMActionItemType int,
  hm2FMActionSourceType int, hm2FMActionDestinationType int);
insert into hm2FMActionEntry values (0, 2, 10, 10, 2);
insert into hm2FMActionEntry values (0, 2, 10, 2, 10);
create table [icfg.control.copy.set] (Copy boolean, SourceConfigType int, DestinationConfigType int);
insert into [icfg.control.copy.set] values (false, 0, 0);
