-- Prosody 0.12.3 configuration for running the app against a real XMPP server on this machine.
-- Start with: prosody -D --config /absolute/path/to/stubs/prosody.cfg.lua  (stubs/start.sh does it).
-- Data, pid file, admin socket and log live in stubs/run/ (git-ignored), found from this file's
-- own directory, so the config works from any clone without editing.

local stubs_dir = prosody.paths.config or "."
if stubs_dir:sub(1, 1) ~= "/" then
	stubs_dir = (os.getenv("PWD") or ".") .. "/" .. stubs_dir
end
local run_dir = stubs_dir .. "/run"

run_as_root = true
data_path = run_dir .. "/prosody-data"
pidfile = run_dir .. "/prosody.pid"
admin_socket = run_dir .. "/prosody-data/prosody.sock"
certificates = run_dir .. "/certs"
log = {
	info = run_dir .. "/prosody.log";
	error = run_dir .. "/prosody.err";
}

admins = { }

modules_enabled = {
	"roster";
	"saslauth";
	"disco";
	"private";
	"vcard_legacy";
	"pep";
	"blocklist";
	"lastactivity";
	"ping";
	"carbons";
	"smacks";
	"register";
	"admin_shell";
}
-- No "tls" module: the app logs in over plain TCP with SCRAM-SHA-1.
modules_disabled = { "s2s"; "tls"; }

interfaces = { "127.0.0.1" }
local_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
c2s_require_encryption = false
s2s_require_encryption = false
allow_unencrypted_plain_auth = false

-- Accounts are made by the web stand-in (register_user.php) with `prosodyctl register`;
-- in-band registration stays closed.
allow_registration = false

authentication = "internal_hashed"
storage = "internal"

VirtualHost "chatserver.example"

Component "conference.chatserver.example" "muc"
	muc_tombstones = false
	restrict_room_creation = false
	max_history_messages = 50
