<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
<plist version="1.0">
<dict>
	<key>PayloadContent</key>
	<array>
		<dict>
			<key>DNSSettings</key>
			<dict>
				<key>DNSProtocol</key>
				<string>TLS</string>
				<key>ServerName</key>
				<string>#{token}.dns.example.org</string>
			</dict>
			<key>PayloadDisplayName</key>
			<string>DNS settings for #{uname}</string>
			<key>PayloadIdentifier</key>
			<string>dns.settings.#{uuid2}</string>
			<key>PayloadType</key>
			<string>com.apple.dnsSettings.managed</string>
			<key>PayloadUUID</key>
			<string>#{uuid2}</string>
			<key>PayloadVersion</key>
			<integer>1</integer>
		</dict>
	</array>
	<key>PayloadDisplayName</key>
	<string>DNS filter (#{uname})</string>
	<key>PayloadIdentifier</key>
	<string>dns.profile.#{uuid1}</string>
	<key>PayloadType</key>
	<string>Configuration</string>
	<key>PayloadUUID</key>
	<string>#{uuid1}</string>
	<key>PayloadVersion</key>
	<integer>1</integer>
</dict>
</plist>
