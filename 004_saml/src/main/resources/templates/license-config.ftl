<html>
<head><title>Licence</title></head>
<body>
<h2>Enter your licence key</h2>
#if("$!errorMessage" != "")<p><b>Error:</b> $errorMessage</p>#end
#if("$!successMessage" != "")<p>$successMessage</p>#end
<form method="post" action="">
<label>licenseKey <input name="licenseKey" size="60"></label><br>
<input type="submit" value="Activate"></form>
</body></html>
