INSERT OR REPLACE INTO country (isoCode, name, callingCode, mobileNumberFormat, currencySymbol) VALUES ('IN', 'India', '+91', '[6-9][0-9]{9}', char(8377));
INSERT OR REPLACE INTO country (isoCode, name, callingCode, mobileNumberFormat, currencySymbol) VALUES ('BD', 'Bangladesh', '+880', '1[3-9][0-9]{8}', char(2547));
INSERT OR REPLACE INTO country (isoCode, name, callingCode, mobileNumberFormat, currencySymbol) VALUES ('NP', 'Nepal', '+977', '9[0-9]{9}', 'Rs');
INSERT OR REPLACE INTO country (isoCode, name, callingCode, mobileNumberFormat, currencySymbol) VALUES ('LK', 'Sri Lanka', '+94', '7[0-9]{8}', 'Rs');
INSERT OR REPLACE INTO country (isoCode, name, callingCode, mobileNumberFormat, currencySymbol) VALUES ('AE', 'United Arab Emirates', '+971', '5[0-9]{8}', 'AED');
INSERT OR REPLACE INTO country (isoCode, name, callingCode, mobileNumberFormat, currencySymbol) VALUES ('SA', 'Saudi Arabia', '+966', '5[0-9]{8}', 'SAR');
INSERT OR REPLACE INTO country (isoCode, name, callingCode, mobileNumberFormat, currencySymbol) VALUES ('GB', 'United Kingdom', '+44', '7[0-9]{9}', char(163));
INSERT OR REPLACE INTO country (isoCode, name, callingCode, mobileNumberFormat, currencySymbol) VALUES ('US', 'United States', '+1', '[2-9][0-9]{9}', '$');
