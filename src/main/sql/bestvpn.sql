-- Tables and columns the app reads and writes in the database defaultdb

CREATE TABLE IF NOT EXISTS `vpn_subscribers` (
  `subscriber_ID` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `device_identifier` VARCHAR(64) NOT NULL,
  `mail_address` VARCHAR(255) NOT NULL,
  `password` VARCHAR(255) NOT NULL,
  `subscription_end_date` DATE NOT NULL DEFAULT '1899-01-01',
  `last_login` DATETIME,
  `mail_address_checked` TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS `vpn_subscriptions` (
  `subscriber_ID` INT NOT NULL,
  `device_identifier` VARCHAR(64) NOT NULL,
  `mail_address` VARCHAR(255) NOT NULL,
  `subscription_paid_months` INT NOT NULL,
  `payment_partner` VARCHAR(32) NOT NULL,
  `payment_amount` VARCHAR(32) NOT NULL
);

CREATE TABLE IF NOT EXISTS `vpn_servers` (
  `server_ID` VARCHAR(32) NOT NULL PRIMARY KEY,
  `server_location` VARCHAR(64) NOT NULL,
  `server_flag_url` VARCHAR(255) NOT NULL,
  `server_ovpn_file` VARCHAR(255) NOT NULL,
  `server_ovpn_username` VARCHAR(64),
  `server_ovpn_password` VARCHAR(64),
  `server_minimum_speed` VARCHAR(32) NOT NULL,
  `server_availability_url` VARCHAR(255),
  `server_availability` VARCHAR(16) NOT NULL DEFAULT 'unknown'
);

CREATE TABLE IF NOT EXISTS `apps_versions` (
  `app_packageName` VARCHAR(255) NOT NULL PRIMARY KEY,
  `app_minVerCode` INT NOT NULL
);

INSERT IGNORE INTO `apps_versions` (`app_packageName`, `app_minVerCode`) VALUES ('net.cydelor.bestvpn', 5);
