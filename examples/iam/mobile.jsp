<html><body><p>The mobile site.</p></body></html>
